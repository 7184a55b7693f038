package br.com.torlavia;

import java.io.IOException;

/**
 * Diálogo que copia os arquivos assinados ({path, fileName}) para o diretório escolhido pelo
 * usuário.
 */
public class LSGDialogFileChoose extends LSAAssinaturaDigitalSaveFile {

	/**
	 * @return false quando o usuário recusou substituir um arquivo existente
	 */
	public boolean doSalvaArquivos() throws IOException {
		return doSalvaArquivosAssinados();
	}
}
