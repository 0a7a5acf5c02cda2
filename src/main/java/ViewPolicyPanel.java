/*
 * Displays device policies as read-only, line-wrapped text in a scroll pane. The constructor
 * stores the policies, builds the components, then fills the text area with the string that
 * PolicyParser.getCompressedBase64 produces from them. The layout gives the scroll pane a fixed
 * 711 by 409 size with container gaps around it.
 */
import com.cyratix.DevicePolicy;
import com.cyratix.PolicyParser;

import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ViewPolicyPanel extends JPanel {

    private JScrollPane mPolicyScrollPane;
    private JTextArea mPolicyText;
    private List<DevicePolicy> mDevicePolicies = new ArrayList<>();

    public ViewPolicyPanel(List<DevicePolicy> devicePolicies) {
        // Must be set before drawPolicy runs, since the parser is built from this field.
        mDevicePolicies = devicePolicies;
        initComponents();
        // Must follow initComponents, which creates the text area that drawPolicy writes into.
        drawPolicy();
    }

    private void initComponents() {

        mPolicyScrollPane = new JScrollPane();
        mPolicyText = new JTextArea();
        mPolicyText.setEditable(false);
        mPolicyText.setColumns(20);
        // Wrapping lets a long line without breaks fold to the area's width instead of running off
        // to the side.
        mPolicyText.setLineWrap(true);
        mPolicyText.setRows(5);
        mPolicyScrollPane.setViewportView(mPolicyText);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(mPolicyScrollPane, GroupLayout.PREFERRED_SIZE, 711, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(mPolicyScrollPane, GroupLayout.PREFERRED_SIZE, 409, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    private void drawPolicy() {
        String text = new PolicyParser(mDevicePolicies).getCompressedBase64();
        // A null result is shown as an error message instead of an empty area. The cause of the
        // failure is not reported in this panel.
        if (null == text) {
            mPolicyText.setText("Error: check exceptions");
        } else {
            mPolicyText.setText(text);
        }
    }
}
