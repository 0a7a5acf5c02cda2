/*
 * Opens the main window on the event thread and drives it as a user would. Fields are typed
 * through the editor's focus listeners and input verifier. Menu items and buttons are clicked
 * later on the event thread, so a modal dialog they open does not block the test thread, and
 * dialogs are found by polling the open windows. Before each test, the aapt path, both app folders
 * and the Google Play store folder point into the test's temporary folder, where tests write
 * sample packages before opening the window.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyratix.AppPolicy;
import com.cyratix.ConfigProps;
import com.cyratix.DevicePolicy;
import com.cyratix.DevicePolicy.DeviceType;
import com.cyratix.IAppProvider;
import com.cyratix.PolicyParser;
import com.cyratix.SampleApps;
import com.cyratix.Utils;
import com.gc.android.market.api.MarketSession;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main window as main opens it, driven through its menu, its rule editor and its dialogs.
 */
class MainFrameTest {
    /**
     * A fresh temporary folder for each test, so one test's sample packages are not seen by
     * another.
     */
    @TempDir
    File mTmp;
    private MainFrame mFrame;

    @BeforeEach
    void start() throws Exception {
        // Saved before open() because the window's constructor reads these settings.
        ConfigProps.getInstance().saveSetting(ConfigProps.AAPT_PATH, SampleApps.AAPT.getPath());
        ConfigProps.getInstance().saveSetting(ConfigProps.FS_ANDROID_PATH, folder("android").getPath());
        ConfigProps.getInstance().saveSetting(ConfigProps.FS_IOS_PATH, folder("ios").getPath());
        // Packages written to this folder are the ones the Google Play provider finds, as the
        // add-app and certificate tests rely on.
        System.setProperty(MarketSession.STORE_DIR_PROPERTY, folder("store").getPath());
    }

    @AfterEach
    void close() throws Exception {
        // Disposed on the event thread; every test calls open() first, so mFrame is set.
        onEdt(() -> {
            mFrame.dispose();
            return null;
        });
        // Cleared so later tests start without a store folder.
        System.clearProperty(MarketSession.STORE_DIR_PROPERTY);
    }

    @Test
    void typedRuleShowsInTheListAndInThePolicyView() throws Exception {
        open();
        // On a fresh editor, typing an App ID makes a new rule in the Android list.
        type("App ID", "com.example.typed");
        type("Friendly Name", "Typed");
        assertEquals(1, mFrame.mRuleList.getModel().getSize());
        // A rule with a friendly name is listed under that name.
        assertEquals("Typed", mFrame.mRuleList.getModel().getElementAt(0).toString());

        menu("View Policy");
        JDialog dialog = awaitDialog();
        // The first text area in the dialog holds the encoded policy.
        String encoded = find(dialog, JTextArea.class, t -> true).getText();
        onEdt(() -> {
            dialog.dispose();
            return null;
        });
        // Decoding with the shared helper shows the text round-trips to JSON carrying the rule's
        // keys.
        String json = Utils.decodePolicy(encoded);
        assertTrue(json.contains("\"appid\":\"com.example.typed\""), json);
        assertTrue(json.contains("\"fname\":\"Typed\""), json);
    }

    @Test
    void invalidAppIdMarksTheRuleAndKeepsTheUserOnIt() throws Exception {
        open();
        // Two dots in a row make an invalid App ID; the rule is still listed, with a marker.
        type("App ID", "a..b");
        AppPolicy rule = mFrame.mPolicyPanel.getPolicy();
        assertFalse(rule.isValid());
        assertEquals("(invalid) a..b", mFrame.mRuleList.getModel().getElementAt(0).toString());

        // Leaving the rule asks whether to proceed; "No" keeps the rule in the editor.
        menu("New Rule");
        click(awaitDialog(), "No");
        assertSame(rule, onEdt(() -> mFrame.mPolicyPanel.getPolicy()));

        // Retyping makes the same rule object valid in place; a trailing wildcard is accepted.
        type("App ID", "com.example.*");
        assertTrue(rule.isValid());
    }

    @Test
    void importReplacesTheRules() throws Exception {
        open();
        type("App ID", "com.example.old");
        // The encoded text holds only an iOS device, so importing it must also empty the Android
        // rules.
        DevicePolicy ios = new DevicePolicy(DeviceType.ios);
        AppPolicy imported = new AppPolicy(ios.getDeviceType());
        imported.setAppId("com.example.imported");
        ios.addElement(imported);
        String encoded = new PolicyParser(Arrays.asList(ios)).getCompressedBase64();

        // Text that is not a policy shows an error dialog; after OK the typed Android rule is
        // still there.
        importPolicy("not a policy");
        click(awaitDialog(), "OK");
        assertEquals(1, mFrame.mAndroidPolicy.getSize());

        importPolicy(encoded);
        // Polled because the OK click runs later on the event thread.
        awaitTrue(() -> 0 == mFrame.mAndroidPolicy.getSize());
        assertEquals(1, mFrame.mIosPolicy.getSize());
        assertEquals("com.example.imported", mFrame.mIosPolicy.get(0).getAppId());
    }

    @Test
    void fetchCertificateIdLooksInTheChosenAndroidFolder() throws Exception {
        File chosen = folder("chosen");
        SampleApps.apk(chosen, "chosen.apk", "com.example.chosen", "Chosen", "chosenkey");
        open();
        menu("Android Folder\u2026");
        JDialog dialog = awaitDialog();
        // The file chooser is answered by typing the folder path into its text field and pressing
        // Open.
        answer(dialog, chosen.getAbsolutePath(), "Open");
        awaitTrue(() -> null == showingDialog());
        assertEquals(chosen.getAbsolutePath(), ConfigProps.getInstance().getSetting(ConfigProps.FS_ANDROID_PATH, null));

        // Logs in with fixed credentials so the Play provider has a session.
        mFrame.mGplayProvider.login("user", "password", "1234");
        type("App ID", "com.example.chosen");
        click(mFrame.mPolicyPanel, "Fetch Certificate ID");
        AppPolicy rule = mFrame.mPolicyPanel.getPolicy();
        // The lookup result arrives after the click, so the rule is polled until its ids are set.
        awaitTrue(() -> null != rule.getCertIds());
        // The one id is that of the chosen folder's package, signed with chosenkey.
        assertEquals(Arrays.asList(SampleApps.certThumbprint("chosenkey")), rule.getCertIds());
    }

    @Test
    void addAppMakesRulesOfFolderAndGooglePlayApps() throws Exception {
        // Both packages are signed with the same key but carry different app ids, so both are
        // offered.
        SampleApps.apk(folder("android"), "folder.apk", "com.example.folder", "Folder", "addkey");
        SampleApps.apk(folder("store"), "play.apk", "com.example.play", "Play", "addkey");
        open();
        mFrame.mGplayProvider.login("user", "password", "1234");

        menu("Add App\u2026");
        // Searches Google Play for "Play"; the folder app is offered as well.
        answer(awaitDialog(), "Play", "OK");
        JDialog dialog = awaitDialog();
        onEdt(() -> {
            JList<?> apps = find(dialog, JList.class, l -> true);
            // Selects every offered app.
            apps.setSelectionInterval(0, apps.getModel().getSize() - 1);
            return null;
        });
        click(dialog, "OK");
        awaitTrue(() -> 2 == mFrame.mAndroidPolicy.getSize());
        // Folder apps come before Play results, and the rules keep that order.
        assertEquals("com.example.folder", mFrame.mAndroidPolicy.get(0).getAppId());
        assertEquals("com.example.play", mFrame.mAndroidPolicy.get(1).getAppId());
        // The last added rule is selected and loaded into the editor.
        assertSame(mFrame.mAndroidPolicy.get(1), onEdt(() -> mFrame.mPolicyPanel.getPolicy()));

        // Apps that have a rule are not offered again.
        menu("Add App\u2026");
        answer(awaitDialog(), "Play", "OK");
        JDialog again = awaitDialog();
        assertEquals(0, (int) onEdt(() -> find(again, JList.class, l -> true).getModel().getSize()));
        click(again, "Cancel");
    }

    @Test
    void calculateThumbprintReadsTheIpasAndKeepsThePickedOnes() throws Exception {
        // Two signed ipas share one bundle id; the unsigned third must give no thumbprint.
        String first = SampleApps.ipa(folder("ios"), "first.ipa", "com.example.ios", "Ios", "first");
        String second = SampleApps.ipa(folder("ios"), "second.ipa", "com.example.ios", "Ios", "second");
        SampleApps.ipa(folder("ios"), "unsigned.ipa", "com.example.unsigned", "Unsigned", null);
        open();
        List<IAppProvider.PackageId> packageIds = mFrame.mAppProviders.getPackageId("com.example.ios", DeviceType.ios);
        // Compared as sets, so the check does not depend on the order in which the two packages
        // are read.
        assertEquals(new HashSet<>(Arrays.asList(first, second)),
                new HashSet<>(Arrays.asList(packageIds.get(0).thumbprint, packageIds.get(1).thumbprint)));
        assertEquals(0, mFrame.mAppProviders.getPackageId("com.example.unsigned", DeviceType.ios).size());

        // The button is enabled only where os.name names a Mac.
        String osName = System.getProperty("os.name");
        // The Mac name is set only while switching to the iOS device and restored right after, so
        // later code sees the real system name.
        System.setProperty("os.name", "Mac OS X");
        onEdt(() -> {
            mFrame.mDeviceList.setSelectedValue(mFrame.mIosPolicy, false);
            return null;
        });
        System.setProperty("os.name", osName);
        type("App ID", "com.example.ios");
        click(mFrame.mPolicyPanel, "Calculate Thumbprint");
        JDialog dialog = awaitDialog();
        onEdt(() -> {
            // Selects both thumbprint rows in the dialog's table.
            find(dialog, JTable.class, t -> true).setRowSelectionInterval(0, 1);
            return null;
        });
        click(dialog, "OK");
        AppPolicy rule = mFrame.mPolicyPanel.getPolicy();
        awaitTrue(() -> null != rule.getUids());
        assertEquals(new HashSet<>(Arrays.asList(first, second)), new HashSet<>(rule.getUids()));
    }

    private File folder(String name) {
        File dir = new File(mTmp, name);
        dir.mkdirs();
        return dir;
    }

    private void open() throws Exception {
        mFrame = onEdt(() -> {
            MainFrame frame = new MainFrame();
            frame.setVisible(true);
            return frame;
        });
    }

    private void importPolicy(String text) throws Exception {
        menu("Import Policy\u2026");
        answer(awaitDialog(), text, "OK");
    }

    /**
     * Focuses the editor's field, types the text and leaves the field, as its input verifier sees
     * it.
     */
    private void type(String fieldName, String text) throws Exception {
        onEdt(() -> {
            // The field is found by its component name.
            JTextComponent field = find(mFrame.mPolicyPanel, JTextComponent.class, f -> fieldName.equals(f.getName()));
            for (FocusListener listener : field.getFocusListeners()) {
                // Sends focus-gained to every listener, as a real focus change would before
                // typing.
                listener.focusGained(new FocusEvent(field, FocusEvent.FOCUS_GAINED));
            }
            field.setText(text);
            // Runs the verifier as leaving the field would; its result is returned but not
            // checked.
            return field.getInputVerifier().verify(field);
        });
    }

    private void menu(String text) throws Exception {
        // Items live in the menu's popup menu, which exists even while the menu is closed.
        AbstractButton item = find(mFrame.mMenu.getPopupMenu(), AbstractButton.class, b -> text.equals(b.getText()));
        // invokeLater rather than a direct click, so a modal dialog opened by the item holds the
        // event thread, not this thread.
        SwingUtilities.invokeLater(item::doClick);
    }

    private void answer(JDialog dialog, String text, String button) throws Exception {
        onEdt(() -> {
            // Fills the first text field in the dialog: the input box of an option pane, or the
            // file name field of a chooser.
            find(dialog, JTextField.class, f -> true).setText(text);
            return null;
        });
        click(dialog, button);
    }

    private static void click(Container container, String text) throws Exception {
        AbstractButton button = onEdt(() -> find(container, AbstractButton.class, b -> text.equals(b.getText())));
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Returns the first showing dialog in Window.getWindows order, or null when none is showing.
     */
    private static JDialog showingDialog() {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()) {
                return (JDialog) window;
            }
        }
        return null;
    }

    private static JDialog awaitDialog() throws Exception {
        awaitTrue(() -> null != showingDialog());
        return onEdt(MainFrameTest::showingDialog);
    }

    private static void awaitTrue(Callable<Boolean> condition) throws Exception {
        // Up to 300 checks 50 ms apart, about 15 seconds, each one run on the event thread.
        for (int i = 0; i < 300 && !onEdt(condition); i++) {
            Thread.sleep(50);
        }
        // One last check fails with "timed out" when the condition never held.
        assertTrue(onEdt(condition), "timed out");
    }

    /**
     * Searches depth-first, each component before its children, and returns the first match or
     * null.
     */
    private static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && test.test(type.cast(component))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, test);
                if (null != found) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        // The call runs on the event thread; an exception it throws is kept and rethrown here on
        // the calling thread, so assertions report the real cause.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (null != error.get()) {
            throw error.get();
        }
        return result.get();
    }
}
