/*
 * Shows a modal table of certificates and lets the user pick one. The constructor fills
 * ModelTableView from the given Vector of CertInfor, one row per entry in the same order. A click
 * on the table enables the CHỌN button, which copies the entry at the selected row out of the
 * Vector and hides the dialog, while closing the window instead sets the choice to null. Callers
 * use run() for the click flag, then getCertInfor for the pick.
 */
package melsano.ihtkk.nnt.signature.signing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

public class SelectCertDialog extends JDialog {

    JTable jTable;
    JButton select;
    /**
     * Set true by any click on the table, even if the window is then closed, so getCertInfor can
     * still return null when this is true.
     */
    boolean result = false;
    ModelTableView tableModel;
    JPanel panel;
    JPanel panel1;
    Vector ihtkkCerts;
    /**
     * Starts as an empty CertInfor and is replaced by the pick, or by null on window close.
     */
    CertInfor returnCert = new CertInfor();

    public SelectCertDialog(Vector ihtkkCerts) {
        this.ihtkkCerts = ihtkkCerts;
        this.setTitle("Lựa chọn chữ ký sô");
        this.setModal(true);
        this.setSize(800, 200);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = this.getSize();
        int centerPosX = (screenSize.width - dialogSize.width) / 2;
        int centerPosY = (screenSize.height - dialogSize.height) / 2;
        this.setLocation(centerPosX, centerPosY);
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });
        panel = new JPanel();
        panel1 = new JPanel();
        jTable = new JTable();
        tableModel = new ModelTableView();
        // GridLayout ignores the BorderLayout constraints passed to add; the scroll pane and the
        // button panel take the two rows in the order they are added.
        getContentPane().setLayout(new GridLayout(2, 1));
        tableModel.setList(ihtkkCerts);
        jTable.setModel(tableModel);
        // Single selection keeps getSelectedRow to one index, which matches the Vector index
        // because the table has no sorter.
        jTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jTableMouseClicked(evt);
                result = true;
            }
        });
        JScrollPane scroll = new JScrollPane();
        scroll.setViewportView(jTable);
        getContentPane().add(scroll, BorderLayout.PAGE_START);
        select = new JButton("CHỌN");
        select.setEnabled(false);
        select.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                selectActionPerformed(evt);
            }
        });
        panel.add(select);
        getContentPane().add(panel, BorderLayout.PAGE_END);
    }

    public boolean run() {
        this.setResizable(false);
        // Blocks while the modal dialog is shown, so the lines after it run only once it is
        // hidden.
        this.setVisible(true);
        this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        this.setModal(true);
        return result;
    }

    private void jTableMouseClicked(MouseEvent evt) {
        select.setEnabled(true);
    }

    private void selectActionPerformed(ActionEvent evt) {
        // The button is enabled only after a click on the table, and that click selects a row
        // before this runs.
        returnCert = (CertInfor) ihtkkCerts.get(jTable.getSelectedRow());
        setVisible(false);
    }

    private void formWindowClosing(WindowEvent evt) {
        returnCert = null;
    }

    public CertInfor getCertInfor() {
        return returnCert;
    }

    class ModelTableView extends AbstractTableModel {

        private final String[] columnsName = new String[]{"STT", "CHỦ THỂ", "NHÀ CUNG CẤP",
            "NGÀY HIỆU LỰC", "NGÀY HẾT HẠN", "SERIAL"};
        private static final long serialVersionUID = 1L;
        private Vector rows = new Vector();

        public void setList(Vector data) {
            Iterator it = data.iterator();
            // Numbering starts at 1, and rows are appended after any already present, since the
            // list is not cleared first.
            int stt = 0;
            while (it.hasNext()) {
                stt++;
                Vector row = new Vector();
                CertInfor cert = (CertInfor) it.next();
                row.add(Integer.valueOf(stt));
                row.add(cert.getChuThe());
                row.add(cert.getNhaCCap());
                row.add(cert.getNgayHLuc());
                row.add(cert.getNgayHHan());
                // The serial goes through InitSigning.convertDecToHex before display.
                row.add(InitSigning.convertDecToHex(cert.getSerial()));
                rows.add(row);
                fireTableRowsInserted(rows.size() - 1, rows.size() + 1);
            }
        }

        /**
         * Clears the rows without firing a table event.
         */
        public void removeLid() {
            rows.removeAllElements();
        }

        public void editCell(int row, int col, Object value) {
            Vector t = (Vector) rows.get(row);
            t.set(col, value);
        }

        public void delete() {
            rows.removeAllElements();
        }

        public void removeData(int index) {
            rows.remove(index);
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return columnsName.length;
        }

        @Override
        public String getColumnName(int c) {
            return columnsName[c];
        }

        @Override
        public Object getValueAt(int r, int c) {
            // With no rows it returns null instead of indexing.
            if (rows.size() != 0) {
                return ((Vector) rows.elementAt(r)).elementAt(c);
            }

            return null;
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // Only column 5, the SERIAL column, opens a cell editor.
            if (col == 5) {
                return true;
            } else {
                return false;
            }
        }
    }
}
