package br.com.torlavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assume.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.awt.PopupMenu;
import java.awt.SystemTray;

import org.junit.Test;

/**
 * O ícone da bandeja e o seu menu. Precisa de um display com bandeja (ex.: Xvfb + trayer); sem ela o teste é ignorado.
 */
public class LSGSystemTrayTest {

	@Test
	public void iconeNaBandejaComMenu() {
		assumeTrue("sem display com bandeja do sistema", !GraphicsEnvironment.isHeadless() && SystemTray.isSupported());
		LSGSystemTray bandeja = LSGSystemTray.getInstance();
		assertNotNull(bandeja.getTrayIcon());
		assertEquals(1, SystemTray.getSystemTray().getTrayIcons().length);
		assertEquals("IPM - Serviços Locais", bandeja.getTrayIcon().getToolTip());

		bandeja.addMenuItem("Sair", null);
		bandeja.insertMenuItem("Sobre", null, true, 0);
		PopupMenu menu = bandeja.getTrayIcon().getPopupMenu();
		assertEquals(3, menu.getItemCount());
		assertEquals("Sobre", menu.getItem(0).getLabel());
		assertEquals("-", menu.getItem(1).getLabel());
		assertEquals("Sair", menu.getItem(2).getLabel());
	}
}
