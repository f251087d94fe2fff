/*
 * Plain holder for one certificate's details: five strings and one int, each set and read through
 * its own setter and getter. SelectCertDialog turns a Vector of these into table rows and hands
 * back the one the user picks.
 */
package melsano.ihtkk.nnt.signature.signing;

public class CertInfor 
{

	private String chuThe;
	private String nhaCCap;
	private String ngayHLuc;
	private String ngayHHan;
	/**
	 * Stays 0 until set, and SelectCertDialog never shows it.
	 */
	private int tthaiHLuc; 
	private String serial;
	
	public void setChuThe(String chuThe) 
	{
		this.chuThe = chuThe;
	}
	
	public String getChuThe() 
	{
		return chuThe;
	}
	
	public void setNhaCCap(String nhaCCap) 
	{
		this.nhaCCap = nhaCCap;
	}
	
	public String getNhaCCap() 
	{
		return nhaCCap;
	}
	
	public void setNgayHLuc(String ngayHLuc) 
	{
		this.ngayHLuc = ngayHLuc;
	}
	
	public String getNgayHLuc() 
	{
		return ngayHLuc;
	}
	
	public void setNgayHHan(String ngayHHan) 
	{
		this.ngayHHan = ngayHHan;
	}
	
	public String getNgayHHan() 
	{
		return ngayHHan;
	}
	
	public void setTthaiHLuc(int tthaiHLuc) 
	{
		this.tthaiHLuc = tthaiHLuc;
	}
	
	public int getTthaiHLuc() 
	{
		return tthaiHLuc;
	}
	
	public void setSerial(String serial) 
	{
		this.serial = serial;
	}
	
	public String getSerial() 
	{
		return serial;
	}
	
}
