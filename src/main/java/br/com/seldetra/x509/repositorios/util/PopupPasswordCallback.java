package br.com.seldetra.x509.repositorios.util;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.mozilla.jss.util.Password;
import org.mozilla.jss.util.PasswordCallback;
import org.mozilla.jss.util.PasswordCallbackInfo;

/**
 * Solicita ao usuário, numa janela, a senha de um dispositivo (token) do repositório Mozilla.
 */
public class PopupPasswordCallback implements PasswordCallback {

	/** {@inheritDoc} */
	@Override
	public Password getPasswordFirstAttempt(PasswordCallbackInfo info) throws GiveUpException {
		return solicitarSenha("Informe a senha de " + info.getName() + ":");
	}

	/** {@inheritDoc} */
	@Override
	public Password getPasswordAgain(PasswordCallbackInfo info) throws GiveUpException {
		return solicitarSenha("Senha incorreta. Informe novamente a senha de " + info.getName() + ":");
	}

	private Password solicitarSenha(String mensagem) throws GiveUpException {
		final JPasswordField campo = new JPasswordField(20);
		final int opcao = JOptionPane.showConfirmDialog(null, new Object[] { mensagem, campo }, "Repositório Mozilla",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		// Cancelar ou fechar a janela desiste do login
		if (opcao != JOptionPane.OK_OPTION) {
			throw new GiveUpException();
		}
		return new Password(campo.getPassword());
	}
}
