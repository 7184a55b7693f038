package br.com.torlavia;

import javax.swing.JOptionPane;

/**
 * Diálogos de mensagem do servidor local.
 */
public class LSGDialogMessage {

	public static final String TITULO = "IPM - Serviços Locais";

	/**
	 * Pergunta Sim/Não ao usuário.
	 *
	 * @return JOptionPane.YES_OPTION, NO_OPTION ou CLOSED_OPTION
	 */
	public static int showConfirmMessage(String mensagem) {
		return JOptionPane.showConfirmDialog(null, mensagem, TITULO, JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE);
	}
}
