import com.cyratix.IAppProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;

/**
 * Lists the certificate ids found for one app in PackageThumbprintPanel's table, first row
 * selected, and returns the thumbprints of the rows the user selects.
 */
public class CertThumbprintPanel extends JPanel {

    private final PackageThumbprintPanel mPackagePanel;

    public CertThumbprintPanel(List<IAppProvider.CertId> certIds) {
        List<IAppProvider.PackageId> pids = new ArrayList<>();
        for (IAppProvider.CertId certId : certIds) {
            IAppProvider.PackageId pid = new IAppProvider.PackageId();
            pid.appInfo = certId.appInfo;
            pid.source = certId.source;
            pid.thumbprint = certId.thumbprint;
            pids.add(pid);
        }
        mPackagePanel = new PackageThumbprintPanel(pids);
        add(mPackagePanel);
    }

    public List<String> getThumbprints() {
        return Arrays.asList(mPackagePanel.getThumbprints());
    }
}
