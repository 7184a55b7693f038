package br.com.torlavia.assinatura.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Utilitários da assinatura digital.
 */
public class IPMAssinaturaUtils {

	/**
	 * Retorna {largura, altura} da imagem em pixels. O stream não é fechado.
	 */
	public static int[] getDimensoesImagem(InputStream imagem) throws IOException {
		BufferedImage buffer = ImageIO.read(imagem);
		if (buffer == null) {
			throw new IOException("Imagem inválida");
		}
		return new int[] { buffer.getWidth(), buffer.getHeight() };
	}

	/**
	 * Informa se o conteúdo é o registro JSON de uma assinatura eletrônica (e não um arquivo
	 * assinado).
	 */
	public static boolean hasAssinaturaEletronica(String conteudo) {
		if (conteudo == null || !conteudo.trim().startsWith("{")) {
			return false;
		}
		try {
			new JSONObject(conteudo);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Diretório temporário da assinatura, criado se preciso.
	 */
	public static File getTempDirAssinatura() {
		File dir = new File(System.getProperty("java.io.tmpdir"), "Assinatura");
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir;
	}
}
