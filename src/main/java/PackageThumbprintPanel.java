/*
 * Shows a list of package ids as a three-column table (version, source, thumbprint) in a
 * fixed-size scroll pane, and reports the thumbprints of the rows the user selects. The
 * constructor builds the components and sets the column widths. It then adds one row per package
 * id in list order, so a table row index is also an index into the stored list. getThumbprints
 * relies on that match to turn selections back into thumbprints.
 */
import com.cyratix.IAppProvider;

import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class PackageThumbprintPanel extends JPanel {

    private JScrollPane mPackageTbScrollPane;
    private JTable mPackageTbTable;
    /**
     * Kept so that selected row indices can be turned back into package ids, since row i was
     * filled from element i.
     */
    List<IAppProvider.PackageId> mPackageIds;

    public PackageThumbprintPanel(List<IAppProvider.PackageId> pids) {
        initComponents();
        // With auto-resize off, the preferred widths below are kept. They add up to 450, which is
        // wider than the 422-pixel pane, so the table scrolls sideways.
        mPackageTbTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        mPackageTbTable.getColumnModel().getColumn(0).setPreferredWidth(75);
        mPackageTbTable.getColumnModel().getColumn(1).setPreferredWidth(75);
        mPackageTbTable.getColumnModel().getColumn(2).setPreferredWidth(300);
        mPackageTbTable.repaint();
        mPackageTbTable.revalidate();

        mPackageIds = pids;
        DefaultTableModel model = (DefaultTableModel) mPackageTbTable.getModel();

        for (IAppProvider.PackageId pid : mPackageIds) {
            model.addRow(new Object[]{pid.appInfo.ver, pid.source, pid.thumbprint});
        }
        // The first row starts selected, so getThumbprints returns a value even if the user never
        // clicks a row.
        mPackageTbTable.setRowSelectionInterval(0, 0);
    }

    public String[] getThumbprints() {
        List<String> tbs = new ArrayList<>();
        // getSelectedRows gives indices in ascending order. With no sorter installed they equal
        // model rows and therefore list indices. For example, selecting rows 0 and 2 yields the
        // thumbprints of the first and third package ids.
        for (int index : mPackageTbTable.getSelectedRows()) {
            tbs.add(mPackageIds.get(index).thumbprint);
        }
        return tbs.toArray(new String[tbs.size()]);
    }

    private void initComponents() {
        mPackageTbScrollPane = new JScrollPane();
        mPackageTbTable = new JTable();

        mPackageTbTable.setModel(new DefaultTableModel(
                new Object[][]{
                },
                new String[]{
                        "Version", "Source", "Thumbprint"
                }));
        mPackageTbTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        mPackageTbScrollPane.setViewportView(mPackageTbTable);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(mPackageTbScrollPane, GroupLayout.PREFERRED_SIZE, 422, GroupLayout.PREFERRED_SIZE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(mPackageTbScrollPane, GroupLayout.PREFERRED_SIZE, 264, GroupLayout.PREFERRED_SIZE)
        );
    }
}
