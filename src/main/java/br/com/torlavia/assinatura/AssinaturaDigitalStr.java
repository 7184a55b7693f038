package br.com.torlavia.assinatura;

import br.com.seldetra.signer.base.assinatura.AssinadorAbstract;
import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.x509.repositorios.api.RepositorioArquivo;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoChavePrivadaIrrecuperavel;
import br.com.torlavia.assinatura.arquivo.AssinaturaDigitalArquivo;
import br.com.torlavia.assinatura.util.SystemLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.logging.Level;

import org.apache.commons.io.IOUtils;

/**
 * Classe para assinar string com chave privada.
 * 
 * @package br.com.torlavia.assinatura
 * 
 */
public class AssinaturaDigitalStr extends AssinaturaDigitalBase {

	/**
	 * Nao faz nada, pois nao vai usar
	 */
	@Override
	protected AssinadorAbstract getInstanceAssinador() {
		return null;
	}

	/**
	 * Nao faz nada, pois nao vai usar
	 */
	@Override
	protected ContextoAssinaturaAbstract getInstanceContextoAssinatura() {
		return null;
	}

	/**
	 * Assina o conteudo do arquivo e salva a assinatura no arquivo
	 * 
	 * @param arquivo
	 */
	@Override
	protected void assina(AssinaturaDigitalArquivo arquivo) {

		SystemLog.log("Assinando conteúdo string", Level.INFO);

        try {
			RepositorioArquivo repositorio = (RepositorioArquivo) this.getRepositorio();

			// 1. Leitura do conteudo a ser assinado
			InputStream is = arquivo.getConteudoAsInputStream();
			String conteudo = IOUtils.toString(is, StandardCharsets.UTF_8);
			is.close();

			// 2. Recupera a chave privada do certificado
			PrivateKey chavePrivada = repositorio.getChavePrivada(this.getCertificado().getCertificado().getAlias(), this.getSenhaCertificado());

			// 3. Cria a assinatura
			Signature assinatura = Signature.getInstance(this.getAlgoritmoHash().name() + "withRSA");
			assinatura.initSign(chavePrivada);

			// 4. insere conteudo a ser assinado
			assinatura.update(conteudo.getBytes(StandardCharsets.UTF_8));

			// 5. gero assinatura com chave privada do certificado
			ByteArrayInputStream ba = new ByteArrayInputStream(assinatura.sign());

			// 6. Salva o conteudo assinado no arquivo
			arquivo.doSalvaConteudoAssinado(ba);

			// 7. Fecha Streams
			ba.close();

		} catch (ExcecaoChavePrivadaIrrecuperavel exception) {

			// Erro a recuperar a chave privada
			this.setError(true, "Não foi possível recuperar a chave privada do certificado.");
			exception.printStackTrace();

		} catch (NoSuchAlgorithmException exception) {

			// Erro Algoritmo
			this.setError(true, "Algoritmo de assinatura não encontrado.");
			exception.printStackTrace();

		} catch (InvalidKeyException exception) {

			// Erro chave invalida
			this.setError(true, "Chave de assinatura inválida.");
			exception.printStackTrace();

		} catch (SignatureException exception) {

			// Erro de assinatura
			this.setError(true, "Não foi possível realizar assinatura do conteúdo");
			exception.printStackTrace();

		} catch (Exception exception) {

			// Erro desconhecido
			this.setError(true, "Não foi possível realizar assinatura do conteúdo");
			exception.printStackTrace();
		}
	}

}
