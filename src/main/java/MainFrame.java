/*
 * Builds the editor window from three app providers (Android folder, Google Play, iOS folder) and
 * two fixed device policies. The providers are joined in one list that the icon cache and the rule
 * editor share. Selecting a device makes its DevicePolicy the rule list's model and hands it to
 * PolicyPanel, and selecting a rule loads it into the editor. Every move away from the current
 * rule, from either list or the menu, first asks PolicyPanel.validateRule and stays where it is
 * when that refuses. The menu actions add apps as rules, show the encoded policy, import one, and
 * change the provider folders.
 */
import com.cyratix.AndroidFsProvider;
import com.cyratix.AppImageCache;
import com.cyratix.AppPolicy;
import com.cyratix.AppPolicy.AppInfo;
import com.cyratix.AppProviderList;
import com.cyratix.ConfigProps;
import com.cyratix.DevicePolicy;
import com.cyratix.DevicePolicy.DeviceType;
import com.cyratix.FsProvider;
import com.cyratix.GooglePlayProvider;
import com.cyratix.IosFsProvider;
import com.cyratix.PolicyParser;
import com.cyratix.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The main window: the device types, the current device's rules and the rule editor, with the
 * providers that fill certificate ids and thumbprints.
 */
public class MainFrame extends JFrame {

    final AndroidFsProvider mAndroidProvider;
    final GooglePlayProvider mGplayProvider;
    final IosFsProvider mIosProvider;
    /**
     * Shared with AppImageCache and PolicyPanel, so both see the three providers added in the
     * constructor.
     */
    final AppProviderList mAppProviders = new AppProviderList();
    final DevicePolicy mAndroidPolicy = new DevicePolicy(DeviceType.android);
    final DevicePolicy mIosPolicy = new DevicePolicy(DeviceType.ios);
    /**
     * Holds just these two entries, Android first, which setSelectedIndex(0) selects at start.
     */
    final JList<DevicePolicy> mDeviceList = new JList<>(new DevicePolicy[]{mAndroidPolicy, mIosPolicy});
    final JList<AppPolicy> mRuleList = new JList<>();
    final PolicyPanel mPolicyPanel = new PolicyPanel();
    final JMenu mMenu = new JMenu("Policy");
    /**
     * The device whose rules are listed and edited; it is null until the first device selection in
     * the constructor, and the renderer reads it for rule icons.
     */
    private DevicePolicy mDevicePolicy;

    /**
     * Draws a device by its display name, an app by its name and icon, and a rule as its
     * toString with its app's icon.
     */
    private final DefaultListCellRenderer mRenderer = new DefaultListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focused) {
            // The superclass call sets colors, font and the value's toString as text; the branches
            // below only override the text and the icon.
            super.getListCellRendererComponent(list, value, index, selected, focused);
            BufferedImage icon = null;
            if (value instanceof DevicePolicy) {
                setText(((DevicePolicy) value).getDisplayText());
            } else if (value instanceof AppInfo) {
                setText(((AppInfo) value).displayName);
                icon = ((AppInfo) value).icon;
            } else if (null != ((AppPolicy) value).getAppId()) {
                // Rule icons are looked up for the current device's type, which matches because
                // the rule list always shows mDevicePolicy's rules.
                icon = AppImageCache.getInstance().getIconImage(((AppPolicy) value).getAppId(), mDevicePolicy.getDeviceType());
            }
            // The icon is set, or cleared, for every cell because the same renderer component
            // draws cell after cell.
            setIcon(null == icon ? null : new ImageIcon(icon));
            return this;
        }
    };

    public MainFrame() {
        super("App Policy Editor");
        ConfigProps props = ConfigProps.getInstance();
        File aapt = new File(props.getSetting(ConfigProps.AAPT_PATH, ""));
        // The configured aapt file is passed only when "aapt version" exits with 0; otherwise null
        // is passed.
        mAndroidProvider = new AndroidFsProvider(getAppDir(ConfigProps.FS_ANDROID_PATH, "android"), null,
                Utils.runAaptTool(aapt) ? aapt : null);
        mAndroidProvider.findAapt();
        mGplayProvider = new GooglePlayProvider(Utils.getWorkingDir("gplay"));
        mIosProvider = new IosFsProvider(getAppDir(ConfigProps.FS_IOS_PATH, "ios"), null);
        mAppProviders.add(mAndroidProvider);
        mAppProviders.add(mGplayProvider);
        mAppProviders.add(mIosProvider);
        // The image cache is created only after all three providers are in the list it receives.
        AppImageCache.create(mAppProviders);
        mPolicyPanel.setAppProviders(mAppProviders);
        mAndroidProvider.Load();
        mIosProvider.Load();

        mDeviceList.setCellRenderer(mRenderer);
        mRuleList.setCellRenderer(mRenderer);
        mDeviceList.addListSelectionListener(e -> {
            DevicePolicy devicePolicy = mDeviceList.getSelectedValue();
            // The identity check also ends the re-entry: putting the old device back below fires
            // this listener again with the same value, which returns here.
            if (null == devicePolicy || devicePolicy == mDevicePolicy) {
                return;
            }
            if (!mPolicyPanel.validateRule(true)) {
                // Reverts the visible selection when the current rule may not be left; false means
                // the list does not scroll.
                mDeviceList.setSelectedValue(mDevicePolicy, false);
                return;
            }
            mDevicePolicy = devicePolicy;
            // The DevicePolicy itself is the list model, so rules added to it or cleared from it
            // show at once.
            mRuleList.setModel(devicePolicy);
            mPolicyPanel.setDevicePolicy(devicePolicy);
            mPolicyPanel.reset();
        });
        mRuleList.addListSelectionListener(e -> {
            AppPolicy rule = mRuleList.getSelectedValue();
            // Reselecting the editor's own rule, as the else branch does, re-enters here and stops
            // at this check.
            if (null == rule || rule == mPolicyPanel.getPolicy()) {
                return;
            }
            if (mPolicyPanel.validateRule(true)) {
                mPolicyPanel.setPolicy(rule);
            } else {
                mRuleList.setSelectedValue(mPolicyPanel.getPolicy(), true);
            }
        });
        // Fires the device listener, which sets mDevicePolicy, the rule model and the editor
        // before any menu action can run.
        mDeviceList.setSelectedIndex(0);

        // The selection is cleared so the reset editor holds no listed rule; the next App ID typed
        // there becomes a new rule.
        addMenuItem("New Rule", () -> {
            if (mPolicyPanel.validateRule(true)) {
                mRuleList.clearSelection();
                mPolicyPanel.reset();
            }
        });
        // Menu items appear in the order of these calls.
        addMenuItem("Add App\u2026", this::addApp);
        addMenuItem("View Policy", () -> {
            if (mPolicyPanel.validateRule(true)) {
                // The view covers both devices, not only the selected one.
                JOptionPane.showMessageDialog(this, new ViewPolicyPanel(Arrays.asList(mAndroidPolicy, mIosPolicy)),
                        "View Policy", JOptionPane.PLAIN_MESSAGE);
            }
        });
        addMenuItem("Import Policy\u2026", this::importPolicy);
        addMenuItem("Android Folder\u2026", () -> chooseAppDir(mAndroidProvider, ConfigProps.FS_ANDROID_PATH));
        addMenuItem("iOS Folder\u2026", () -> chooseAppDir(mIosProvider, ConfigProps.FS_IOS_PATH));
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(mMenu);
        setJMenuBar(menuBar);

        JPanel listsPanel = new JPanel();
        listsPanel.setLayout(new BoxLayout(listsPanel, BoxLayout.Y_AXIS));
        listsPanel.add(mDeviceList);
        JScrollPane ruleScrollPane = new JScrollPane(mRuleList);
        ruleScrollPane.setPreferredSize(new Dimension(220, 400));
        listsPanel.add(ruleScrollPane);
        add(listsPanel, BorderLayout.WEST);
        add(mPolicyPanel, BorderLayout.CENTER);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        pack();
    }

    /**
     * A saved folder setting wins; without one, a folder named after the device below the working
     * folder is used and created.
     */
    private static File getAppDir(String key, String defaultDir) {
        String dir = ConfigProps.getInstance().getSetting(key, null);
        return null == dir ? Utils.getWorkingDir(defaultDir) : new File(dir);
    }

    private void addMenuItem(String text, Runnable action) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(e -> action.run());
        mMenu.add(item);
    }

    /**
     * Offers the current device's apps that have no rule yet, from its folder and, for Android,
     * from a Google Play search, each app once, and makes a rule of each one picked.
     */
    private void addApp() {
        if (!mPolicyPanel.validateRule(true)) {
            return;
        }
        DeviceType deviceType = mDevicePolicy.getDeviceType();
        List<AppInfo> apps = new ArrayList<>();
        // Rescans the device's folder so apps added since start are offered; a null result adds
        // nothing.
        List<AppInfo> folderApps = (deviceType == DeviceType.ios ? mIosProvider : mAndroidProvider).Load();
        if (null != folderApps) {
            apps.addAll(folderApps);
        }
        if (deviceType == DeviceType.android) {
            String query = JOptionPane.showInputDialog(this, "Search Google Play for a name or address (empty: the apps folder only):",
                    "Add App", JOptionPane.PLAIN_MESSAGE);
            // Cancel ends the action with nothing offered; an empty or blank answer skips Google
            // Play and offers the folder apps only.
            if (null == query) {
                return;
            }
            // Google Play is searched only when a session exists or a new login succeeds; after a
            // failed login only the folder apps are offered.
            if (!query.trim().isEmpty() && (mGplayProvider.isLoggedIn() || mGplayProvider.login())) {
                apps.addAll(mGplayProvider.queryAppInfo(query.trim(), 10));
            }
        }
        DefaultListModel<AppInfo> offered = new DefaultListModel<>();
        Set<String> offeredIds = new HashSet<>();
        for (AppInfo app : apps) {
            // Skips apps that already have a rule and, through the set, any id already offered, so
            // a folder app wins over a Play result with the same id. E.g. folder
            // com.example.folder and Play com.example.play are each offered once; on a second run
            // both have rules and the list is empty.
            if (!mDevicePolicy.hasApp(app) && offeredIds.add(app.id)) {
                offered.addElement(app);
            }
        }
        JList<AppInfo> appList = new JList<>(offered);
        appList.setCellRenderer(mRenderer);
        // Any answer but OK, including closing the dialog, adds nothing.
        if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(this, new JScrollPane(appList), "Add App",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)) {
            return;
        }
        AppPolicy rule = null;
        // Rules are appended in the order the list returns them; rule ends as the last one made.
        for (AppInfo app : appList.getSelectedValuesList()) {
            rule = new AppPolicy(app, deviceType);
            mDevicePolicy.addElement(rule);
        }
        if (null != rule) {
            // Selecting the last new rule goes through the rule listener, so the editor then holds
            // it; when nothing was picked, rule stays null and the selection is unchanged.
            mRuleList.setSelectedValue(rule, true);
        }
    }

    /**
     * Replaces each device's rules by that device's rules in pasted encoded text.
     */
    private void importPolicy() {
        String text = JOptionPane.showInputDialog(this, "Paste an encoded policy:", "Import Policy", JOptionPane.PLAIN_MESSAGE);
        if (null == text) {
            return;
        }
        List<DevicePolicy> devicePolicies = Arrays.asList(mAndroidPolicy, mIosPolicy);
        List<DevicePolicy> imported = new ArrayList<>();
        // Every device is read before any is changed, so text that fails to decode or parse leaves
        // the rules of both devices as they were.
        try {
            PolicyParser parser = new PolicyParser(Utils.decodePolicy(text));
            for (DevicePolicy devicePolicy : devicePolicies) {
                DevicePolicy rules = parser.getDevice(devicePolicy.getDeviceType());
                // A device absent from the text gets an empty policy, so its rules are cleared
                // below; e.g. text with only iOS rules empties the Android list.
                imported.add(null == rules ? new DevicePolicy(devicePolicy.getDeviceType()) : rules);
            }
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "The text is not an encoded policy.", "Import Policy", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Index i pairs each live device with its imported rules, since both lists were built in
        // the same order.
        for (int i = 0; i < devicePolicies.size(); i++) {
            // The live DevicePolicy is cleared and refilled, not replaced, because the device list
            // and the rule list hold these very objects.
            devicePolicies.get(i).clear();
            for (AppPolicy rule : imported.get(i).getAppPolicies()) {
                devicePolicies.get(i).addElement(rule);
            }
        }
        mPolicyPanel.reset();
    }

    private void chooseAppDir(FsProvider provider, String key) {
        // The chooser opens in the provider's current folder.
        JFileChooser chooser = new JFileChooser(provider.getAppDir());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(this)) {
            File dir = chooser.getSelectedFile();
            // Saving the setting makes getAppDir pick this folder on the next start.
            ConfigProps.getInstance().saveSetting(key, dir.getAbsolutePath());
            provider.setAppDir(dir);
            // Reloads so the provider reads the new folder's apps at once.
            provider.Load();
        }
    }

    public static void main(String[] args) {
        // The window is built on the event thread, where Swing components must be created.
        SwingUtilities.invokeLater(() -> new MainFrame().setVisible(true));
    }
}
