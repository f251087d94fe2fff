package melsano.ihtkk.nnt.signature.signing;

import javax.swing.JOptionPane;

import melsano.ihtkk.common.updownfile.FileUploader;
import netscape.javascript.JSObject;

/**
 * Upload applet for a declaration file: the page's buttons call the javaScript* methods.
 */
public class TKhaiUploader extends FileUploader {

    protected int tkhaiFormat;

    @Override
    public void start() {
        // Throws NumberFormatException when the page gives no tkhaiFormat or a non-numeric one.
        tkhaiFormat = Integer.parseInt(getParameter("tkhaiFormat"));
    }

    public void javaScriptChooseFile() {
        chooseFileAction();
    }

    public void javaScriptSetSelectedUploadFileName() {
        setSelectedUploadFileName();
    }

    public void javaScriptUploadFile() {
        upload();
    }

    /**
     * Takes the file name the user typed in the page's field named by fileNameFieldName.
     */
    protected void setSelectedUploadFileName() {
        // The name comes from the page's text field rather than a file chooser; the field's id is
        // a page parameter.
        JSObject browserWindow = JSObject.getWindow(this);
        String fileNameFieldName = getParameter("fileNameFieldName");
        JSObject fileNameField = (JSObject) browserWindow.eval("document.getElementById('" + fileNameFieldName + "')");
        selectedUploadFileName = (String) fileNameField.getMember("value");
    }

    protected void upload() {
        // A null name or an empty file shows a message and stops, so nothing is sent.
        if (selectedUploadFileName == null || getFileSize(selectedUploadFileName) == 0) {
            JOptionPane.showMessageDialog(this, "Không tìm thấy tệp tờ khai " + selectedUploadFileName + " hoặc tệp rỗng", "iHTKK", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        beginUpload();
    }

    /**
     * Uploads the file as it is, when the page asks for it without the format's checks.
     */
    protected void uploadNotValid() {
        // Skips the null-name and empty-file checks that upload() makes.
        beginUpload();
    }
}
