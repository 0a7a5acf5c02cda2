/*
 * Checks that a Google Play login which throws is shown on LoginGplayPanel as "Authentication
 * Failed." rather than lost. The provider is subclassed so its login always throws. The panel is
 * built and its Login button clicked on the event thread, then its labels are polled.
 */
package com.cyratix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoginGplayPanelTest {

    @Test
    void loginThatThrowsIsShownAsFailed(@TempDir File tmp) throws Exception {
        GooglePlayProvider provider = new GooglePlayProvider(tmp) {
            @Override
            public synchronized boolean login(String login, String password, String androidId) {
                throw new IllegalStateException("network is down");
            }
        };
        AtomicReference<LoginGplayPanel> panel = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            panel.set(new LoginGplayPanel(provider));
            // Sets every direct text field of the panel to the same value so Login has input.
            for (Component c : panel.get().getComponents()) {
                if (c instanceof JTextField) {
                    ((JTextField) c).setText("1234");
                }
            }
            for (Component c : panel.get().getComponents()) {
                if (c instanceof AbstractButton && "Login".equals(((AbstractButton) c).getText())) {
                    ((AbstractButton) c).doClick();
                }
            }
        });
        boolean failed = false;
        // The failure label appears after the click, so it is checked up to 100 times, 50 ms
        // apart, about 5 seconds.
        for (int i = 0; i < 100 && !failed; i++) {
            Thread.sleep(50);
            failed = hasLabel(panel.get(), "Authentication Failed.");
        }
        assertTrue(failed);
    }

    /**
     * Reads the labels on the event thread; only the panel's direct children are checked.
     */
    private static boolean hasLabel(Container container, String text) throws Exception {
        AtomicReference<Boolean> found = new AtomicReference<>(false);
        SwingUtilities.invokeAndWait(() -> {
            for (Component c : container.getComponents()) {
                found.set(found.get() || (c instanceof JLabel && text.equals(((JLabel) c).getText())));
            }
        });
        return found.get();
    }
}
