package melsano.ihtkk.common.signature;

/**
 * Formats of a declaration file, as the page passes them in the applet parameter tkhaiFormat.
 */
public class TKhaiFormat {

    /** PDF declaration. */
    public static final int TKHAI_THONG_THUONG = 1;
    /** PDF declaration made online. */
    public static final int TKHAI_THONG_THUONG_ONLINE = 2;
    /** XML declaration. */
    public static final int TKHAI_XML = 3;
    /** Appendix as a Word document, .doc or .docx. */
    public static final int TKHAI_PHU_LUC_DOC = 4;
    /** Appendix as an Excel 97 workbook (.xls). */
    public static final int TKHAI_PHU_LUC_EXCEL97 = 5;
    /** Appendix as an Excel 2007 workbook (.xlsx). */
    public static final int TKHAI_PHU_LUC_EXCEL2007 = 6;
    /** Personal income tax settlement as an Excel 97 workbook (.xls). */
    public static final int TKHAI_QTOAN_TNCN_EXCEL97 = 7;
    /** Personal income tax settlement as an Excel 2007 workbook (.xlsx). */
    public static final int TKHAI_QTOAN_TNCN_EXCEL2007 = 8;
}
