package melsano.ihtkk.common.updownfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferController;
import jfileupload.transfer.client.core.TransferListener;
import jfileupload.transfer.client.util.Conf;

import netscape.javascript.JSObject;

/**
 * Uploads one chosen file and reports progress to the page by calling the JavaScript functions
 * showUploadProgressBar, updateProgress and finishUploadFile.
 */
public class FileUploader extends JApplet implements TransferListener
{
    protected String selectedUploadFileName;

    private TransferController transfer = null;

  private long flength = 0L;
  private long fcurrent;
  private long tstart;
  private long ttime;

  private String timeRemainStr = "";
  private String uploadSpeedStr = "";

  protected void initUpload()
  {
    //Initiate a JavaScript object for the window containing the applet.
    JSObject browserWindow = JSObject.getWindow(this);

    //Get the uploadedFileName field from the form.
    String uploadedFileNameFieldName = getParameter("uploadedFileNameFieldName");
    // The form field is looked up by the id passed in as an applet parameter.
    JSObject uploadedFileNameField = (JSObject)browserWindow.eval("document.getElementById('"+ uploadedFileNameFieldName +"')");
    String uploadedFileName = (String)uploadedFileNameField.getMember("value");

    //Get cookie name and value from parameter.
    String cookieName = getParameter("cookieName");
    String cookieValue = getParameter("cookieValue");

    /*Build the upload configuration.*/
    Conf conf = new Conf(null);

        conf.getProperties().put("url", getParameter("url"));
    conf.getProperties().put("paramfile", "uploadfile");
    conf.getProperties().put("mode", "http");
    conf.getProperties().put("chunksize", getParameter("chunksize"));

    //Set Controller, Action and UploadFileName to param.
    conf.getProperties().put("param1","todo");
    conf.getProperties().put("value1","upload");

        conf.getProperties().put("param2","uploadedFileName");
        conf.getProperties().put("value2",uploadedFileName);

    conf.getProperties().put("param3","cookiename");
    conf.getProperties().put("value3",cookieName);
    conf.getProperties().put("param4","cookievalue");
    conf.getProperties().put("value4",cookieValue);

    //Compress the files to a zip file while uploading.
    conf.getProperties().put("ziponfly", Boolean.valueOf(true));

    conf.loadResources("jfileupload/transfer/client/util/resources");

    //init upload content from Conf object.
    this.transfer = conf.getTransferController(null);

    //Add this to listen result as well as progress status while uploading.
    transfer.addTransferListener(this);
  }

  /*
  * Begin upload function
  */
  protected void beginUpload()
  {
    //Get the window of the applet.
    JSObject browserWindow = JSObject.getWindow(this);

    //Init the upload content.
    initUpload();

    //List of file or folder is going to upload.
        List fileList = new ArrayList();
        // Only the single selected path is uploaded.
        fileList.add(selectedUploadFileName);
        transfer.setSource(fileList);

    //Show upload progress bar and text info before the upload can report its end.
    browserWindow.call("showUploadProgressBar", null);

    //Start upload.
    transfer.begin();
  }

  /*
  * End upload function
  */
  protected void endUpload()
  {
      //Get the window of the applet.
      JSObject browserWindow = JSObject.getWindow(this);
     //Finish the the upload file.
    browserWindow.call("finishUploadFile", null);
  }

  /*
  * Get uploaded file size.
  */
  protected long getFileSize(String selectedUploadFileName)
  {
      // File.length returns 0 for a missing path.
      File fs = new File(selectedUploadFileName);
      return fs.length();
  }

  //Choose upload file directory.
  protected void chooseFileAction()
  {
      //Initiate a JavaScript object for the window containing the applet.
      JSObject browserWindow = JSObject.getWindow(this);

      //Get the fileNameFieldName field from the form.
      String fileNameFieldName = getParameter("fileNameFieldName");
      JSObject fileNameField = (JSObject)browserWindow.eval("document.getElementById('"+fileNameFieldName+"')");

      //Let the user pick a file, starting in the folder of the previous choice.
      JFileChooser fileChooser = new JFileChooser();
      // The dialog opens in the folder of the previous choice, if there was one.
      if (selectedUploadFileName != null)
      {
          File directory = new File(selectedUploadFileName).getParentFile();
          fileChooser.setCurrentDirectory(directory);
      }
      // On cancel, both the selection and the page field stay unchanged.
      if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
      {
          selectedUploadFileName = fileChooser.getSelectedFile().getAbsolutePath();
          fileNameField.setMember("value",selectedUploadFileName);
      }
  }
 
  public void transferTriggered(List files, int type)
  {
    // Progress is measured against the first file's length only. Resetting ttime to 0 makes the
    // first dataRead refresh speed and time.
    this.fcurrent = 0L;

        this.flength = ((File)files.get(0)).length();

        this.tstart = System.currentTimeMillis();
        this.ttime = 0L;
  }

  public void transferStarted(Object transfer, long totaldata)
  {
  }

  public void dataRead(long read)
  {
      String percentStr = "";

      if (read >= 0L) {
            this.fcurrent += read;
        }

        // For example, 512000 of 2048000 bytes gives 25.
        int percent = (int)Math.round(this.fcurrent * 100.0D / this.flength * 1.0D);

        String timeRemainFormat = "{0}giờ {1}phút {2}giây";
        String speedFormat = "{0} KB/s";
        percentStr = percent+"%";

        //Refresh the speed and remaining time at most every 350 ms.
        long accuracy = 350L;
        long tstop = System.currentTimeMillis();
        DecimalFormat dformat = new DecimalFormat("0.0");

        // Between refreshes, the speed and time strings keep their previous values, which are
        // empty before the first refresh.
        if (tstop - this.ttime >= accuracy)
        {
            this.ttime = tstop;
            // From here on, tstop holds the milliseconds elapsed since the transfer was triggered.
            tstop -= this.tstart;

            double tspeed = 0.0D;
            long tleft = 0L;

            long resumeOffset = 0L;

            // Bytes skipped by a resumed transfer are not counted toward speed.
            if ((this.transfer != null) && (this.transfer.getResumeOffset() > 0L)) {
                resumeOffset = this.transfer.getResumeOffset();
            }

            if (tstop > 0L) {
                // Bytes per second. For example, 2048000 bytes in 2000 ms gives 1024000, shown as
                // "1000.0 KB/s".
                tspeed = (this.fcurrent - resumeOffset) * 1000.0D / tstop;
            }

            if (tspeed > 0.0D) {
                // The remaining bytes divided by bytes per second gives seconds. For example,
                // 2048000 left at 1024000 gives 2.
                tleft = Math.round((this.flength - this.fcurrent) * 1.0D / tspeed);
            }

            tstop = tleft;

            MessageFormat timemsg = new MessageFormat(timeRemainFormat);
            MessageFormat speedmsg = new MessageFormat(speedFormat);

            /*Get Hours, Minutes Seconds from tstop as Seconds*/
            long h = tstop / 3600;
            long m = (tstop - h*3600) / 60;
            long s = tstop - h*3600 - m*60;

            String hStr = String.valueOf(h);
            // Values below 10 are padded to two digits, so 5 becomes "05".
            if (h < 10) hStr = "0"+hStr;
            
            String mStr = String.valueOf(m);
            if (m < 10) mStr = "0"+mStr;

            String sStr = String.valueOf(s);
            if (s < 10) sStr = "0"+sStr;

            Object[] timeargs = { hStr,mStr, sStr};
            Object[] speedargs = { dformat.format(tspeed / 1024.0D)};

            /*format message*/
            this.timeRemainStr = timemsg.format(timeargs);
            this.uploadSpeedStr = speedmsg.format(speedargs);
        }
        
        // Nothing is sent to the page while the rounded percent is still 0.
        if (percent > 0) {
            updateProgress(percentStr,uploadSpeedStr,timeRemainStr);
        }
  }

  public void transferCompleted(Object transfers, byte[] response)
  {
  }

  public void transferCancelled()
  {
  }

  public void transferFailed(ClientException ex)
  {
    System.out.println(ex.getMessage());
    ex.printStackTrace();
    //Close the progress bar and tell the user the upload failed.
    JSObject.getWindow(this).call("closeProgressBar", null);
    JOptionPane.showMessageDialog(this, "Tải tệp tờ khai lên không thành công: " + ex.getMessage(), "Thông báo lỗi", JOptionPane.INFORMATION_MESSAGE);
  }

  public void transferDone(List fileNames)
  {
    // The page is told the upload finished only when the controller reports it done.
    endUpload();
  }

  /*
  * Update the upload status.
  */
  private void updateProgress(String percent, String uploadSpeedStr, String timeRemain)
  {
      JSObject browserWindow = JSObject.getWindow(this);
      Object[] args = {percent,uploadSpeedStr,timeRemain};
      browserWindow.call("updateProgress", args);
  }

  protected byte[] readFileInByteArray(String aFileName) throws IOException {

    File file = new File(aFileName);
    FileInputStream fileStream = new FileInputStream(file);

    try {

      int fileSize = (int)file.length();

      byte[] data = new byte[fileSize];

      int bytesRead = 0;

      while (bytesRead < fileSize) {

        bytesRead = bytesRead + fileStream.read(data, bytesRead, fileSize - bytesRead);

      }

      return data;

    } finally {

      fileStream.close();
    }

  }
}
