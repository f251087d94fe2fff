/*
 * Holds one download's content bytes, file name and a numeric file format, each written and read
 * through plain accessors; the format is 0 and the other two fields are null until set.
 */
package melsano.ihtkk.common.updownfile;

public class DownloadVO
{
    private byte[] tkhaiContent;
    private String fileName;
    private int fileFormat;

    public void setTkhaiContent(byte[] tkhaiContent)
    {
        this.tkhaiContent = tkhaiContent;
    }

    public byte[] getTkhaiContent()
    {
        return tkhaiContent;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getFileName()
    {
        return fileName;
    }


    public void setFileFormat(int fileFormat)
    {
        this.fileFormat = fileFormat;
    }

    public int getFileFormat()
    {
        return fileFormat;
    }
}
