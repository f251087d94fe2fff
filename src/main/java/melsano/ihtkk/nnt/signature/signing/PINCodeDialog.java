/*
 * Asks for a PIN in a modal dialog with a masked field and a remember checkbox. A caller may
 * preset both with setTokenPINCode and setSavePINCode, then call run(), which blocks until the
 * accept or cancel button hides the dialog and returns true only for accept. Afterwards
 * getTokenPINCode and isSavePINCode read what the user left in the controls.
 */
package melsano.ihtkk.nnt.signature.signing;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class PINCodeDialog extends JDialog 
{
	private JTextField mPINCodeTextField;
	private JLabel mEnterPINCodeLabel;
	private JButton mSignButton;
	private JButton mCancelButton;
	private JCheckBox mSavePINCodeCheckBox;
	/**
	 * Written only by the two button handlers; closing through the title bar leaves it as it was,
	 * which is false on a fresh dialog.
	 */
	private boolean mResult;
	
	public PINCodeDialog() 
	{
		super();
		// A JPasswordField masks the typed characters; it is held as a JTextField, so
		// getTokenPINCode reads it with getText.
		mPINCodeTextField = new JPasswordField();
		mEnterPINCodeLabel = new JLabel();
		mSignButton = new JButton();
		mCancelButton = new JButton();
		mSavePINCodeCheckBox = new JCheckBox();
		mResult = false;
		
		this.setModal(true);
		// With a null layout each component is placed by its setBounds pixels inside the fixed
		// 280x150 window.
		getContentPane().setLayout(null);
		this.setSize(new Dimension(280, 150));
		this.setBackground(SystemColor.control);
		this.setTitle("iHTKK");
		this.setResizable(false);
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = this.getSize();
		// Centers on screen: on a 1920x1080 screen the 280x150 dialog lands at (820, 465).
		int centerPosX = (screenSize.width - dialogSize.width)/2;
		int centerPosY = (screenSize.height - dialogSize.height)/2;
		this.setLocation(centerPosX, centerPosY);
		
		mEnterPINCodeLabel.setText("Số PIN");
		mEnterPINCodeLabel.setBounds(new Rectangle(15, 30, 350, 15));
		mEnterPINCodeLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
		
		mPINCodeTextField.setBounds(new Rectangle(70, 25, 180, 25));
		mPINCodeTextField.setFont(new Font("DialogInput", Font.PLAIN, 12));
		
		mSavePINCodeCheckBox.setText("Ghi nhớ mật khẩu");
		mSavePINCodeCheckBox.setBounds(new Rectangle(70, 50, 180, 25));
		mSavePINCodeCheckBox.setFont(new Font("DialogInput", Font.PLAIN, 12));
		
		mSignButton.setText("Chấp nhận");
		mSignButton.setBounds(new Rectangle(70, 80, 95, 25));
		mSignButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				signButton_actionPerformed();
			}
		});
		
		mCancelButton.setText("Bỏ qua");
		mCancelButton.setBounds(new Rectangle(175, 80, 75, 25));
		mCancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelButton_actionPerformed();
			}
		});
		
		this.getContentPane().add(mEnterPINCodeLabel, null);
		this.getContentPane().add(mPINCodeTextField, null);
		this.getContentPane().add(mSavePINCodeCheckBox, null);
		this.getContentPane().add(mCancelButton, null);
		this.getContentPane().add(mSignButton, null);
		
		// Pressing Enter in the dialog acts as the accept button.
		this.getRootPane().setDefaultButton(mSignButton);
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent windowEvent) {
				mPINCodeTextField.requestFocus();
			}
		});
	}
	
	private void signButton_actionPerformed() {
		mResult = true;
		// Hiding a modal dialog is what lets the setVisible(true) call in run() return.
		this.setVisible(false);
	}

	private void cancelButton_actionPerformed() {
		mResult = false;
		this.setVisible(false);
	}
	
	public String getTokenPINCode() {
		String pinCode = mPINCodeTextField.getText();
		return pinCode;
	}
	
	public boolean isSavePINCode() {
		return mSavePINCodeCheckBox.isSelected();
	}
	
	public void setSavePINCode(boolean savePINCode) {
		mSavePINCodeCheckBox.setSelected(savePINCode);
	}
	
	public void setTokenPINCode(String pinCode) {
		mPINCodeTextField.setText(pinCode);
	}
	
	public boolean run() {
		this.setModal(true);
		// Blocks here until a button or the window's close control hides the dialog.
		this.setVisible(true);
		return mResult;
	}
}
