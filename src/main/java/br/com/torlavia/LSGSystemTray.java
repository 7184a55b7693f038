/*
 * Manages one tray icon for the application, with a popup menu, balloon messages, tooltip and
 * image changes. getInstance creates it on the first call and builds the icon then. Every public
 * operation except getTrayIcon first checks SystemTray.isSupported and does nothing when the
 * platform has no tray.
 */
package br.com.torlavia;

import br.com.torlavia.util.LSGSystemLog;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.util.logging.Level;

public class LSGSystemTray {
    
    private static LSGSystemTray instance;
    private SystemTray tray;
    private TrayIcon trayIcon;

    /**
     * The first call creates and initialises the instance; later calls return the same object.
     */
    public static LSGSystemTray getInstance() {
        if (instance == null) {
            instance = new LSGSystemTray();
            instance.doInit();
        }
        
        return instance;
    }

    public LSGSystemTray() {
    }
    
    /**
     * @return the trayIcon
     */
    public TrayIcon getTrayIcon() {
        return trayIcon;
    }
    
    private void doInit() {        
	doCreateSystemTray();
    }
    
    private void doCreateSystemTray() {
	if (!isSupport()) { return; }
				
	tray = SystemTray.getSystemTray();
        PopupMenu popup = new PopupMenu();

        // The icon image is loaded from the classpath resource /resources/ipm.png.
        Image image = Toolkit.getDefaultToolkit().getImage(LSGSystemTray.class.getResource("/resources/ipm.png"));

	trayIcon = new TrayIcon(image, "IPM - Serviços Locais", popup);
	// Scales the image to whatever size the tray uses.
	trayIcon.setImageAutoSize(true);
	
	try {
                // A failure is only logged, and trayIcon stays assigned, so later menu and message
                // calls still act on an icon that is not shown.
                tray.add(trayIcon);
	} catch (Exception e) {
                LSGSystemLog.log("Erro ao adicionar tray a barra de tarefas", Level.WARNING);
	}
    }
    
    public void addMenuItem(String titulo, ActionListener listener) {
	if (!isSupport()) { return; }        
        MenuItem menuItem = new MenuItem(titulo);
        if (listener != null) {
                menuItem.addActionListener(listener);
        }
        // Appends the item at the end of the existing popup menu.
        trayIcon.getPopupMenu().add(menuItem);
    }
    
    public void insertMenuItem(String titulo, ActionListener listener, boolean separator, int posisiton) {
        if (!isSupport()) { return; }

        MenuItem menuItem = new MenuItem(titulo);

        if (listener != null) {
            menuItem.addActionListener(listener);
        }

        // The separator goes in first at the same index, so the item ends up before it: at
        // position 0 the separator takes index 0, then the item is inserted at 0 and pushes the
        // separator to 1.
        if (separator) {
            trayIcon.getPopupMenu().insertSeparator(posisiton);
        }

        trayIcon.getPopupMenu().insert(menuItem, posisiton);
    }
    
    public boolean isSupport() {
        return SystemTray.isSupported();
    }
    
    private void doDisplayMessage(String title, String message, TrayIcon.MessageType type) {
        if (!isSupport()) {
            return;
        }
        
        // Reached only through the INFO and ERROR wrappers below.
        trayIcon.displayMessage(title, message, type);
    }
    
    public void doDisplayMessageInfo(String title, String message) {
        doDisplayMessage(title, message, TrayIcon.MessageType.INFO);
    }
    
    public void doDisplayMessageError(String title, String message) {
        doDisplayMessage(title, message, TrayIcon.MessageType.ERROR);
    }
    
    public void doChangeToolTip(String title) {
        if (!isSupport()) { return; }
        trayIcon.setToolTip(title);
    }
    
    public void doChangeImage(Image image) {
        if (!isSupport()) { return; }
        trayIcon.setImage(image);
    }
}
