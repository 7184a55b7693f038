/*
 * Asks the user for each requested password in a modal Swing dialog and stores the typed
 * characters in the callback. A non-password callback or a cancelled dialog throws and stops the
 * loop, so later callbacks stay unfilled.
 */
package br.com.seldetra.x509.repositorios.pkcs11.util;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Solicita ao usuário, numa janela, o PIN do dispositivo PKCS#11.
 */
public class SwingPasswordCallbackHandler implements CallbackHandler {

	/** {@inheritDoc} */
	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			if (!(callback instanceof PasswordCallback)) {
				throw new UnsupportedCallbackException(callback);
			}
			final PasswordCallback pc = (PasswordCallback) callback;
			final JPasswordField campo = new JPasswordField(20);
			// With a null parent the dialog has no owner window, and the message array stacks the
			// callback's prompt above the password field.
			final int opcao = JOptionPane.showConfirmDialog(null, new Object[] { pc.getPrompt(), campo }, "Dispositivo PKCS#11",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			// Cancelar ou fechar a janela interrompe o login
			if (opcao != JOptionPane.OK_OPTION) {
				throw new IOException("PIN não informado");
			}
			pc.setPassword(campo.getPassword());
		}
	}
}
