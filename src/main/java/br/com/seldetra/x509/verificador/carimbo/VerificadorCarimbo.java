package br.com.seldetra.x509.verificador.carimbo;

import br.com.seldetra.comuns.status.StatusCadeiaVerificacao;
import br.com.seldetra.comuns.status.StatusCarimbo;
import br.com.seldetra.comuns.status.StatusCertificadoVerificacao;
import br.com.seldetra.comuns.status.base.ChaveDescricao;
import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.comuns.status.enums.TipoDataReferenciaEnum;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.carimbo.Requisicao;
import br.com.seldetra.x509.carimbo.asn1.TSTInfo;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimbo;
import br.com.seldetra.x509.carimbo.internal.BRySigningCertificateV2;
import br.com.seldetra.x509.carimbo.internal.CertificateRef;
import br.com.seldetra.x509.certificado.KeyUsage;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509ExtendedKeyUsage;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.Mensagens;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;
import br.com.seldetra.x509.verificador.cadeia.VerificadorCadeia;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.CMSVerifierCertificateNotValidException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.encoders.Hex;

public class VerificadorCarimbo {

	
	private final static String CHAVE_ERRO_ASSINATURA_INVALIDA_NAO_INTEGRA  = "erro.carimbo.assinatura.invalida.nao.integra";
	private final static String CHAVE_ERRO_CARIMBO_AUSENTE  = "erro.carimbo.ausente";
	
	private final VerificadorCadeia verificadorCadeia;
	/**
	 * Holds the result of the verification in progress. Every public entry point replaces it and
	 * every check writes into it, so calls on one instance must not overlap.
	 */
	private StatusCarimbo statusCarimbo;

	/**
	 * 
	 * Método construtor, não capaz de verificar cadeia de certificados.
	 */
	public VerificadorCarimbo() {
		// With no VerificadorCadeia, the full verification fills a placeholder chain status
		// instead of checking the chain.
		verificadorCadeia = null;
	}

	/**
	 * Método construtor, capaz de verificar cadeia de certificados.
	 * 
	 * @param verificadorCadeia objeto para a realização da verificação da cadeia de certificado.
	 */
	public VerificadorCarimbo(VerificadorCadeia verificadorCadeia) {
		this.verificadorCadeia = verificadorCadeia;
	}
	
	/**
	 * Verifica se o conteúdo do carimbo foi modificado desde o momento de sua assinatura.
	 *
	 * @param carimbo objeto carimbo do tipo {@link Carimbo} contendo o carimbo de tempo gerado.
	 * @return Um status de verificação de carimbo {@link StatusCarimbo} contendo informações sobre a integridade do carimbo apresentado.
	 */
	public StatusCarimbo verificarIntegridadeCarimbo(Carimbo carimbo) {
		// carimbo must not be null here, because getCertificado is called before the null check in
		// verificarPreCondicoes.
		return verificarIntegridadeStream(carimbo, (InputStream)null, carimbo.getCertificado());
	}

	/**
	 * Verifica se o conteúdo do carimbo foi modificado desde o momento de sua assinatura.
	 *
	 * @param carimbo objeto carimbo do tipo {@link Carimbo} contendo o carimbo de tempo gerado.
	 * @param conteudoAssinado {@link InputStream} com o conteúdo original assinado pelo carimbo de tempo.
	 * @return Um status de verificação de carimbo {@link StatusCarimbo} contendo informações sobre a integridade do carimbo apresentado.
	 */
	public StatusCarimbo verificarIntegridadeCarimbo(Carimbo carimbo, InputStream conteudoAssinado) {
		return verificarIntegridadeStream(carimbo, conteudoAssinado, carimbo.getCertificado());
	}

	/**
	 * Verifica se o conteúdo do carimbo foi modificado desde o momento de sua assinatura.
	 *
	 * @param carimbo objeto carimbo do tipo {@link Carimbo} contendo o carimbo de tempo gerado.
	 * @param certificado objeto com o certificado utilizado para verificar o carimbo, do tipo {@link X509Certificado}, contendo o certificado da entidade que emitiu o carimbo.
	 * @return Um status de verificação de carimbo {@link StatusCarimbo} contendo informações sobre a integridade do carimbo apresentado.
	 */
	public StatusCarimbo verificarIntegridadeCarimbo(Carimbo carimbo, X509Certificado certificado) {
		return verificarIntegridadeStream(carimbo, (InputStream)null, certificado);
	}

	/**
	 * Verifica se o conteúdo do carimbo foi modificado desde o momento de sua assinatura.
	 *
	 * @param carimbo objeto carimbo do tipo {@link Carimbo} contendo o carimbo de tempo gerado.
	 * @param conteudoAssinado {@link InputStream} com o conteúdo original assinado pelo carimbo de tempo.
	 * @param certificado objeto com o certificado utilizado para verificar o carimbo, do tipo {@link X509Certificado}, contendo o certificado da entidade que emitiu o carimbo.
	 * @return Um status de verificação de carimbo {@link StatusCarimbo} contendo informações sobre a integridade do carimbo apresentado.
	 */
	public StatusCarimbo verificarIntegridadeCarimbo(Carimbo carimbo, InputStream conteudoAssinado, X509Certificado certificado) {
		return verificarIntegridadeStream(carimbo, conteudoAssinado, certificado);
	}

	/**
	 * Verifica se o conteúdo do carimbo foi modificado desde o momento de sua assinatura.
	 *
	 * @param carimbo objeto carimbo do tipo {@link Carimbo} contendo o carimbo de tempo gerado.
	 * @param conteudoAssinado  vetor de bytes contendo o conteúdo assinado pelo carimbo de tempo.
	 * @return Um status de verificação de carimbo {@link StatusCarimbo} contendo informações sobre a integridade do carimbo apresentado.
	 */
	public StatusCarimbo verificarIntegridadeCarimbo(Carimbo carimbo, byte[] conteudoAssinado) {
		return verificarIntegridadeBytes(carimbo, conteudoAssinado, carimbo.getCertificado());
	}

	/**
	 * Verifica se o conteúdo do carimbo foi modificado desde o momento de sua assinatura.
	 *
	 * @param carimbo objeto carimbo do tipo {@link Carimbo} contendo o carimbo de tempo gerado.
	 * @param conteudoAssinado  vetor de bytes contendo o conteúdo assinado pelo carimbo de tempo.
	 * @param certificado objeto com o certificado utilizado para verificar o carimbo, do tipo {@link X509Certificado}, contendo o certificado da entidade que emitiu o carimbo.
	 * @return Um status de verificação de carimbo {@link StatusCarimbo} contendo informações sobre a integridade do carimbo apresentado.
	 */
	public StatusCarimbo verificarIntegridadeCarimbo(Carimbo carimbo, byte[] conteudoAssinado, X509Certificado certificado) {
		return verificarIntegridadeBytes(carimbo, conteudoAssinado, certificado);
	}

	/**
	 * Realiza a verificação completa do carimbo de tempo, incluindo a verificação da validade do certificado que
	 * emitiu o carimbo, da integridade do carimbo e do hash do conteúdo original em relação ao conteúdo assinado
	 * pelo carimbo.
	 * Possui a data a ser utilizada para a verificação do certificado que emitiu o carimbo. Caso nulo, a data utilizada será a data
	 * de emissão do carimbo.
	 *
	 * @param carimbo objeto carimbo do tipo {@link Carimbo} contendo o carimbo de tempo gerado.
	 * @param dataVerificacao objeto do tipo {@link Date} com a data desejada de validação do carimbo.
	 * @return Um status de verificação de carimbo {@link StatusCarimbo} contendo informações sobre os resultados do carimbo apresentado.
	 */
	public StatusCarimbo verificarCarimboCompleto(Carimbo carimbo, Date dataVerificacao) {
		return verificarCompletoStream(carimbo, (InputStream)null, carimbo.getCertificado(), dataVerificacao);
	}

	/**
	 * Realiza a verificação completa do carimbo de tempo, incluindo a verificação da validade do certificado que
	 * emitiu o carimbo, da integridade do carimbo e do hash do conteúdo original em relação ao conteúdo assinado
	 * pelo carimbo.
	 * Possui a data a ser utilizada para a verificação do certificado que emitiu o carimbo. Caso nulo, a data utilizada será a data
	 * de emissão do carimbo.
	 *
	 * @param carimbo objeto carimbo do tipo {@link Carimbo} contendo o carimbo de tempo gerado.
	 * @param conteudoAssinado objeto do tipo {@link InputStream} contendo o conteúdo original assinado pelo carimbo de tempo.
	 * @param dataVerificacao objeto do tipo {@link Date} com a data desejada de validação do carimbo.
	 * @return Um status de verificação de carimbo {@link StatusCarimbo} contendo informações sobre os resultados do carimbo apresentado.
	 */
	public StatusCarimbo verificarCarimboCompleto(Carimbo carimbo, InputStream conteudoAssinado, Date dataVerificacao) {
		return verificarCompletoStream(carimbo, conteudoAssinado, carimbo.getCertificado(), dataVerificacao);
	}

	/**
	 * Realiza a verificação completa do carimbo de tempo, incluindo a verificação da validade do certificado que
	 * emitiu o carimbo, da integridade do carimbo e do hash do conteúdo original em relação ao conteúdo assinado
	 * pelo carimbo.
	 * Possui a data a ser utilizada para a verificação do certificado que emitiu o carimbo. Caso nulo, a data utilizada será a data
	 * de emissão do carimbo.
	 *
	 * @param carimbo objeto carimbo do tipo {@link Carimbo} contendo o carimbo de tempo gerado.
	 * @param certificado objeto com o certificado utilizado para verificar o carimbo, do tipo {@link X509Certificado}, contendo o certificado da entidade que emitiu o carimbo.
	 * @param dataVerificacao objeto do tipo {@link Date} com a data desejada de validação do carimbo.
	 * @return Um status de verificação de carimbo {@link StatusCarimbo} contendo informações sobre os resultados do carimbo apresentado.
	 */
	public StatusCarimbo verificarCarimboCompleto(Carimbo carimbo, X509Certificado certificado, Date dataVerificacao) {
		return verificarCompletoStream(carimbo, (InputStream)null, certificado, dataVerificacao);
	}

	/**
	 * Realiza a verificação completa do carimbo de tempo, incluindo a verificação da validade do certificado que
	 * emitiu o carimbo, da integridade do carimbo e do hash do conteúdo original em relação ao conteúdo assinado
	 * pelo carimbo.
	 * Possui a data a ser utilizada para a verificação do certificado que emitiu o carimbo. Caso nulo, a data utilizada será a data
	 * de emissão do carimbo.
	 *
	 * @param carimbo objeto carimbo do tipo {@link Carimbo} contendo o carimbo de tempo gerado.
	 * @param conteudoAssinado objeto do tipo {@link InputStream} contendo o conteúdo original assinado pelo carimbo de tempo.
	 * @param certificado objeto com o certificado utilizado para verificar o carimbo, do tipo {@link X509Certificado}, contendo o certificado da entidade que emitiu o carimbo.
	 * @param dataVerificacao objeto do tipo {@link Date} com a data desejada de validação do carimbo.
	 * @return Um status de verificação de carimbo {@link StatusCarimbo} contendo informações sobre os resultados do carimbo apresentado.
	 */
	public StatusCarimbo verificarCarimboCompleto(Carimbo carimbo, InputStream conteudoAssinado, X509Certificado certificado, Date dataVerificacao) {
		return verificarCompletoStream(carimbo, conteudoAssinado, certificado, dataVerificacao);
	}

	/**
	 * Realiza a verificação completa do carimbo de tempo, incluindo a verificação da validade do certificado que
	 * emitiu o carimbo, da integridade do carimbo e do hash do conteúdo original em relação ao conteúdo assinado
	 * pelo carimbo.
	 * Possui a data a ser utilizada para a verificação do certificado que emitiu o carimbo. Caso nulo, a data utilizada será a data
	 * de emissão do carimbo.
	 *
	 * @param carimbo objeto carimbo do tipo {@link Carimbo} contendo o carimbo de tempo gerado.
	 * @param conteudoAssinado vetor de bytes contendo o conteúdo original assinado pelo carimbo de tempo.
	 * @param dataVerificacao objeto do tipo {@link Date} com a data desejada de validação do carimbo.
	 * @return Um status de verificação de carimbo {@link StatusCarimbo} contendo informações sobre os resultados do carimbo apresentado.
	 */
	public StatusCarimbo verificarCarimboCompleto(Carimbo carimbo, byte[] conteudoAssinado, Date dataVerificacao) {
		return verificarCompleto(carimbo, conteudoAssinado, carimbo.getCertificado(), dataVerificacao);
	}

	/**
	 * Realiza a verificação completa do carimbo de tempo, incluindo a verificação da validade do certificado que
	 * emitiu o carimbo, da integridade do carimbo e do hash do conteúdo original em relação ao conteúdo assinado
	 * pelo carimbo.
	 * Possui a data a ser utilizada para a verificação do certificado que emitiu o carimbo. Caso nulo, a data utilizada será a data
	 * de emissão do carimbo.
	 *
	 * @param carimbo objeto carimbo do tipo {@link Carimbo} contendo o carimbo de tempo gerado.
	 * @param conteudoAssinado vetor de bytes contendo o conteúdo original assinado pelo carimbo de tempo.
	 * @param certificado objeto com o certificado utilizado para verificar o carimbo, do tipo {@link X509Certificado}, contendo o certificado da entidade que emitiu o carimbo.
	 * @param dataVerificacao objeto do tipo {@link Date} com a data desejada de validação do carimbo.
	 * @return Um status de verificação de carimbo {@link StatusCarimbo} contendo informações sobre os resultados do carimbo apresentado.
	 */
	public StatusCarimbo verificarCarimboCompleto(Carimbo carimbo, byte[] conteudoAssinado, X509Certificado certificado, Date dataVerificacao) {
		return verificarCompleto(carimbo, conteudoAssinado, certificado, dataVerificacao);
	}

	/**
	 * Verifica se a requisição possui os mesmos dados do carimbo.
	 *
	 * @param carimbo objeto do tipo {@link Carimbo}, carimbo a ser verificado.
	 * @param requisicao objeto do tipo {@link Requisicao}, com os dados da requisição do carimbo.
	 * @return objeto {@link StatusCarimbo} contendo o resultado da verificação.
	 */
	public StatusCarimbo verificarCarimboRequisicao(Carimbo carimbo, Requisicao requisicao) {
		// Starts as VALIDO; each failed check below downgrades the status through
		// adicionarMensagem.
		statusCarimbo = new StatusCarimbo(StatusVerificacaoEnum.VALIDO, carimbo);
	
		// Returns before any TSTInfo access, since every check below reads the stamp and the
		// request.
		if (carimbo == null) {
			adicionarMensagem(CHAVE_ERRO_CARIMBO_AUSENTE, (Exception) null, StatusVerificacaoEnum.INVALIDO);
			return statusCarimbo;
		}
	
		if (requisicao == null) {
			adicionarMensagem("erro.carimbo.requisicao.ausente", (Exception) null, StatusVerificacaoEnum.INVALIDO);
			return statusCarimbo;
		}
	
		verificarNonce(carimbo, requisicao);
	
		verificarAlgoritmoHash(carimbo, requisicao);
	
		verificarPolitica(carimbo, requisicao);
	
		verificarCertificadoRequisicao(carimbo, requisicao);
	
		// The request comparison never verifies the chain; only a placeholder chain status is
		// attached.
		atualizarDataReferenciaAtual();
		
		preencherStatusSemCadeia(carimbo.getCertificado());
	
		return statusCarimbo;
	}

	/**
	 * Verifica se um carimbo é uma extensão do outro carimbo.
	 * 
	 * @param carimboBase objeto do tipo {@link Carimbo}, carimbo base para a comparação do encadeamento.
	 * @param carimboVerificado objeto do tipo {@link Carimbo}, carimbo que está sendo comparado.
	 * @return objeto {@link StatusCarimbo} contendo o resultado da verificação.
	 */
	public StatusCarimbo verificarEncadeamentoCertificado(Carimbo carimboBase, Carimbo carimboVerificado) {
		return verificarEncadeamento(carimboBase, carimboVerificado);		
	}

	private StatusCarimbo verificarEncadeamento(Carimbo carimboBase, Carimbo carimboVerificado) {
	
		statusCarimbo = new StatusCarimbo(StatusVerificacaoEnum.VALIDO, carimboBase);
	
		if ((carimboBase == null) || (carimboVerificado == null)) {
			adicionarMensagem(CHAVE_ERRO_CARIMBO_AUSENTE, (Exception) null, StatusVerificacaoEnum.INVALIDO);
			return statusCarimbo;
		}
	
		String hashCarimbo = null;
		try {
			// The chaining hash uses the algorithm named in the verified stamp, but it is computed
			// over the base stamp.
			AlgoritmoHash algoritmoHash = carimboVerificado.getTSTInfo().getAlgoritmoHashEncadeamento();
	
			CMSSignedData cmsCarimboBase = carimboBase.getCMSSignedData();
	
			// Hashes a DER re-encoding of the whole base CMS structure, so the input is the DER
			// form rather than the bytes as first received.
			byte[] encodedBytes = cmsCarimboBase.toASN1Structure().getEncoded("DER");
			InputStream encodedBytesInputStream = new ByteArrayInputStream(encodedBytes);
	
			hashCarimbo = calcularHashHex(algoritmoHash, encodedBytesInputStream);
		} catch (IOException e) {
			adicionarMensagem("erro.carimbo.encadeamento.hash.diferente", (Exception) null, StatusVerificacaoEnum.INVALIDO);
		}
	
		// The comparison ignores case, so the uppercase hex from calcularHashHex matches either
		// case stored in the extension.
		if (!hashCarimbo.equalsIgnoreCase(carimboVerificado.getTSTInfo().getValorExtensaoEncadeamento())) {
			adicionarMensagem("erro.carimbo.encadeamento.hash.diferente", (Exception) null, StatusVerificacaoEnum.INVALIDO);
		}
	
		atualizarDataReferenciaAtual();
	
		preencherStatusSemCadeia(carimboBase.getCertificado());
	
		return statusCarimbo;
	
	}

	private StatusCarimbo verificarRequisicaoCarimbo(Carimbo carimbo, Requisicao requisicao) {

		statusCarimbo = new StatusCarimbo(StatusVerificacaoEnum.VALIDO, carimbo);

		if (carimbo == null) {
			adicionarMensagem(CHAVE_ERRO_CARIMBO_AUSENTE, (Exception) null, StatusVerificacaoEnum.INVALIDO);
			return statusCarimbo;
		}

		if (requisicao == null) {
			adicionarMensagem("erro.carimbo.requisicao.ausente", (Exception) null, StatusVerificacaoEnum.INVALIDO);
			return statusCarimbo;
		}

		verificarNonce(carimbo, requisicao);

		verificarAlgoritmoHash(carimbo, requisicao);

		verificarPolitica(carimbo, requisicao);

		verificarCertificadoRequisicao(carimbo, requisicao);

		atualizarDataReferenciaAtual();

		preencherStatusSemCadeia(carimbo.getCertificado());

		return statusCarimbo;
	}

	private void verificarNonce(Carimbo carimbo, Requisicao requisicao) {
		BigInteger nonceCarimbo = carimbo.getTSTInfo().getNonce();
		BigInteger nonceRequisicao = requisicao.getNonce();

		if ((nonceCarimbo != null) && (nonceRequisicao == null)) {
			adicionarMensagem("info.carimbo.requisicao.nonce.presente", (Exception) null, null);
		}

		if ((nonceCarimbo == null) && (nonceRequisicao != null)) {
			adicionarMensagem("erro.carimbo.requisicao.nonce.ausente", (Exception) null, StatusVerificacaoEnum.INVALIDO);
		}

		// compareTo compares the values numerically. A nonce present only in the stamp is an info
		// message and does not change the status.
		if ((nonceCarimbo != null) && (nonceRequisicao != null) && (nonceRequisicao.compareTo(nonceCarimbo) != 0)) {
			adicionarMensagem("erro.carimbo.requisicao.nonce.diferente", (Exception) null, StatusVerificacaoEnum.INVALIDO);
		}
	}

	private void verificarAlgoritmoHash(Carimbo carimbo, Requisicao requisicao) {
		AlgoritmoHash algoritmoCarimbo = carimbo.getTSTInfo().getAlgoritmoHash();
		AlgoritmoHash algoritmoRequisicao = requisicao.getAlgoritmoHash();

		// When the algorithms differ, the hashes are not compared, since they would differ anyway.
		if (algoritmoCarimbo != algoritmoRequisicao) {
			adicionarMensagem("erro.carimbo.requisicao.algoritmo.hash.diferente", (Exception) null, StatusVerificacaoEnum.INVALIDO,
					algoritmoRequisicao, algoritmoCarimbo);
		} else {
			byte[] hashCarimbo = carimbo.getTSTInfo().getHash();
			byte[] hashRequisicao = requisicao.getHash();

			verificarHash(hashCarimbo, hashRequisicao, algoritmoRequisicao);
		}
	}

	private void verificarHash(byte[] hashCarimbo, byte[] hashRequisicao, AlgoritmoHash algoritmoRequisicao) {
		// The size is checked first, so a hash of the wrong length reports only the size error and
		// not a mismatch.
		if (!hashTamanhoValido(hashCarimbo, algoritmoRequisicao)) {
			adicionarMensagem("erro.carimbo.requisicao.tamanho.hash", (Exception) null, StatusVerificacaoEnum.INVALIDO,
					algoritmoRequisicao, hashCarimbo);
		} else if (!Arrays.equals(hashCarimbo, hashRequisicao)) {adicionarMensagem("erro.carimbo.requisicao.hash.diferente", (Exception) null, StatusVerificacaoEnum.INVALIDO);}
	}
	
	private static boolean hashTamanhoValido(byte[] hashCarimbo, AlgoritmoHash algoritmoHash) {
	
		boolean hashTamanhoValido = true;
	
		// Each line pairs an algorithm with its digest size in bytes, because && binds tighter
		// than ||: SHA-1 20, SHA-224 28, SHA-256 32, SHA-384 48, SHA-512 64. Any other algorithm
		// always passes. hashCarimbo must not be null.
		if ((AlgoritmoHash.SHA1 == algoritmoHash) && (hashCarimbo.length != 20) || 
				(AlgoritmoHash.SHA224 == algoritmoHash) && (hashCarimbo.length != 28)	|| 
				(AlgoritmoHash.SHA256 == algoritmoHash) && (hashCarimbo.length != 32) || 
				(AlgoritmoHash.SHA384 == algoritmoHash) && (hashCarimbo.length != 48) || 
				(AlgoritmoHash.SHA512 == algoritmoHash) && (hashCarimbo.length != 64)) {
			hashTamanhoValido = false;
		}
	
		return hashTamanhoValido;
	}

	private void verificarPolitica(Carimbo carimbo, Requisicao requisicao) {
		String oidRequisicao = requisicao.getReqPolicy();
		String oidCarimbo = carimbo.getTSTInfo().getPolicyID();

		// A null or empty policy in the request accepts any policy in the stamp.
		if (oidRequisicao != null && !"".equals(oidRequisicao) && !oidRequisicao.equals(oidCarimbo)) {
			adicionarMensagem("erro.carimbo.requisicao.oid.politica.diferente", (Exception) null,
					StatusVerificacaoEnum.INVALIDO, oidRequisicao, oidCarimbo);
		}
	}

	private void verificarCertificadoRequisicao(Carimbo carimbo, Requisicao requisicao) {

		// A certificate requested but absent makes the stamp invalid. A certificate present but
		// not requested is only an info message.
		if (requisicao.getCertReq().isTrue() && (carimbo.getCertificado() == null)) {
			adicionarMensagem("erro.carimbo.requisicao.certificado.ausente", (Exception) null, StatusVerificacaoEnum.INVALIDO);
		}

		if(!requisicao.getCertReq().isTrue() && carimbo.getCertificado() != null) {
			adicionarMensagem("info.carimbo.requisicao.certificado.presente", (Exception) null, null);
		}

	}

	private StatusCarimbo verificarCompleto(Carimbo carimbo, byte[] conteudoAssinado, X509Certificado certificado,
			Date dataVerificacaoEspecificada) {
		
		statusCarimbo = new StatusCarimbo(StatusVerificacaoEnum.VALIDO, carimbo);
		try {
			// Throws only for a null stamp, and the error is already recorded by then. Signature
			// failures are recorded but do not stop the checks that follow.
			verificarPreCondicoes(carimbo, certificado);
		} catch (ExcecaoCarimbo e) {
			return statusCarimbo;
		}
	
		if (conteudoAssinado != null) {
			verificarHashConteudo(carimbo.getTSTInfo().getHash(), conteudoAssinado);
		}
		
		verificarTSTInfo(carimbo);
	
		verificarContentType(carimbo);
	
		if (certificado == null) {
			preencherStatusSemCadeia(certificado);
			return statusCarimbo;
		}
	
		verificarSigningCertificate(carimbo, certificado);
	
		verificarDataCarimbo(certificado, carimbo.getDataCarimbo());
		
		// Without a VerificadorCadeia, the chain is never checked; a placeholder status marks it
		// as not verified.
		if (verificadorCadeia != null) {
			verificarCadeiaCarimbo(certificado, carimbo.getDataCarimbo(), dataVerificacaoEspecificada);
		} else {
			preencherStatusSemCadeia(certificado);
		}
	
		return statusCarimbo;
	}

	private StatusCarimbo verificarCompletoStream(Carimbo carimbo, InputStream conteudoAssinado,
			X509Certificado certificado, Date dataVerificacaoEspecificada) {
	
		statusCarimbo = new StatusCarimbo(StatusVerificacaoEnum.VALIDO, carimbo);
		try {
			verificarPreCondicoes(carimbo, certificado);
		} catch (ExcecaoCarimbo e) {
			return statusCarimbo;
		}
	
		if (conteudoAssinado != null) {
			verificarHashConteudo(carimbo, conteudoAssinado);
		}
	
		verificarTSTInfo(carimbo);
	
		verificarContentType(carimbo);
	
		if (certificado == null) {
			preencherStatusSemCadeia(certificado);
			return statusCarimbo;
		}
	
		verificarSigningCertificate(carimbo, certificado);
	
		verificarDataCarimbo(certificado, carimbo.getDataCarimbo());
	
		if (verificadorCadeia != null) {
			verificarCadeiaCarimbo(certificado, carimbo.getDataCarimbo(), dataVerificacaoEspecificada);
		} else {
			preencherStatusSemCadeia(certificado);
		}
	
		return statusCarimbo;
	}

	private void verificarTSTInfo(Carimbo carimbo) {
		String mensagemErro = "";
	
		TSTInfo tstInfo = carimbo.getTSTInfo();
	
		// A version of 0 is treated as missing, like the null fields below.
		if (tstInfo.getVersao() == 0) {
			mensagemErro = mensagemErro + " version";
		}
		if (tstInfo.getAlgoritmoHash() == null) {
			mensagemErro = mensagemErro + " hashAlgorithm";
		}
		if (tstInfo.getHash() == null) {
			mensagemErro = mensagemErro + " hash";
		}
		if (tstInfo.getNumeroSerial() == null) {
			mensagemErro = mensagemErro + " serialNumber";
		}
		if (tstInfo.getGenTime() == null) {
			mensagemErro = mensagemErro + " genTime";
		}
	
		if (!mensagemErro.isEmpty()) {
			mensagemErro = mensagemErro.trim();
			adicionarMensagem("erro.carimbo.tstinfo", (Exception) null, StatusVerificacaoEnum.INVALIDO, mensagemErro);
		}
	}

	private void verificarContentType(Carimbo carimbo) {
		CMSSignedData cmsSignedData = carimbo.getCMSSignedData();
	
		if (!cmsSignedData.getSignedContentTypeOID().equals(PKCSObjectIdentifiers.id_ct_TSTInfo.getId())) {
			adicionarMensagem("erro.carimbo.contentType", (Exception) null, StatusVerificacaoEnum.INVALIDO);
		}
	
		// A time stamp must have exactly one signer.
		if (cmsSignedData.getSignerInfos().getSigners().size() != 1) {
			adicionarMensagem("erro.carimbo.quantidade.assinaturas", (Exception) null, StatusVerificacaoEnum.INVALIDO);
		}
	}

	/**
	 * SigningCertificate is preferred over SigningCertificateV2. Only the first reference in the
	 * attribute is compared. If neither attribute is present, the stamp is invalid.
	 */
	private void verificarSigningCertificate(Carimbo carimbo, X509Certificado certificado) {
	
		SignerInformation info = carimbo.getSignerInformation();
	
		CertificateRef ref;
		
		if ((ref = obterSigningCertificate(info)) != null) {
			compararCertificadoReferencia(ref, certificado);
			return;
		} 
		
		if ((ref = obterSigningCertificateV2(info)) != null) {
			compararCertificadoReferencia(ref, certificado);
			return;
		} 
		
		adicionarMensagem("erro.carimbo.atributo.ausente.signingCertificate", (Exception) null, StatusVerificacaoEnum.INVALIDO);
	}

	private static CertificateRef obterSigningCertificate(SignerInformation signer) {
		ASN1Encodable atributo;
		
		if((atributo = obterAtributo(signer, PKCSObjectIdentifiers.id_aa_signingCertificate)) == null) 
			return null;

		return CertificateRef.getInstance(SigningCertificate.getInstance(atributo).getCerts()[0]);
	}
	
	private static CertificateRef obterSigningCertificateV2(	SignerInformation signer) {
		ASN1Encodable atributo;

		if((atributo = obterAtributo(signer, PKCSObjectIdentifiers.id_aa_signingCertificateV2)) == null)
			return null;

		return CertificateRef.getInstance(BRySigningCertificateV2.getInstance(atributo).getCerts()[0]);
	}
	
	private static ASN1Encodable obterAtributo(SignerInformation signer, ASN1ObjectIdentifier id){
		
		Attribute atributo;
		
		if((atributo = signer.getSignedAttributes().get(id)) != null)
			return atributo.getAttrValues().getObjectAt(0);
		else 
			return null;
	}
		
	private void compararCertificadoReferencia(CertificateRef referencia, X509Certificado certificado) {
			// The certificate hash is computed with the algorithm the reference names. Issuer and
			// serial are compared only when the reference carries them.
			if(!Arrays.equals(referencia.getValorHash(), certificado.getHashCertificado(referencia.getAlgHash())))
				adicionarMensagem("erro.carimbo.atributo.signingCertificate.hash.diferente", (Exception) null, StatusVerificacaoEnum.INVALIDO);
			
			if((referencia.getEmissor() != null) && (!referencia.getEmissor().equals(certificado.getX509Certificate().getIssuerX500Principal())))
				adicionarMensagem("erro.carimbo.atributo.signingCertificate.emissor.diferente", (Exception) null, StatusVerificacaoEnum.INVALIDO);
			
			if((referencia.getSerial() != null) && (!referencia.getSerial().equals(certificado.getNumeroSerial())))
				adicionarMensagem("erro.carimbo.atributo.signingCertificate.numero.serial.diferente", (Exception) null, StatusVerificacaoEnum.INVALIDO);

	}

	private void verificarDataCarimbo(X509Certificado certificado, Date dataCarimbo) {
	
		// Compared with the local clock, with no tolerance.
		if (dataCarimbo.after(new Date())) {
			adicionarMensagem("erro.carimbo.data.posterior", (Exception) null, StatusVerificacaoEnum.INVALIDO);
		}
	
		// The validity bounds are inclusive: a genTime equal to the start or end date passes.
		if (dataCarimbo.before(certificado.getDataInicio()) || dataCarimbo.after(certificado.getDataTermino())) {
			adicionarMensagem("erro.carimbo.invalido.periodo.validade.certificado", (Exception) null, StatusVerificacaoEnum.INVALIDO);
		}
	
		// Relies on the declaration order of StatusVerificacaoEnum: the first two constants
		// (ordinal 0 and 1) count as not failed. Reordering the enum changes every "ordinal() <=
		// 1" and "> 1" test in this class.
		if (certificado.getDataTermino().before(new Date()) && (statusCarimbo.getStatusVerificacao().ordinal() <= 1)) {
			adicionarMensagem("info.carimbo.expirado", (Exception) null, null);
		}
	}

	private void verificarCadeiaCarimbo(X509Certificado certificado, Date dataCarimbo, Date dataVerificacaoEspecificada) {

		// A date given by the caller always wins. Otherwise the generation time is used only while
		// the stamp has not failed. If it has failed, the date becomes null and the chain is
		// checked against the current time. For example, a valid stamp with no date given is
		// checked at its genTime and marked CERTIFICADA.
		Date dataVerificacao = (statusCarimbo.getStatusVerificacao().ordinal() <= 1) ? dataCarimbo : null;
		dataVerificacao = (dataVerificacaoEspecificada != null) ? dataVerificacaoEspecificada : dataVerificacao;

		StatusCadeiaVerificacao statusCadeiaCarimbo = verificadorCadeia.verificarCadeia(certificado, dataVerificacao, null);

		if (dataVerificacao != null) {
			statusCarimbo.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.CERTIFICADA);
			statusCarimbo.setDataReferenciaVerificacao(dataVerificacao);
		} else {
			statusCarimbo.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.ATUAL);
			statusCarimbo.setDataReferenciaVerificacao(new Date());
		}
	
		statusCarimbo.setStatusCadeiaCarimbo(statusCadeiaCarimbo);

		int qtdStatus = statusCadeiaCarimbo.getStatus().size();
		StatusCertificadoVerificacao statusCertificadoAutoridadeCertificadora = null;
		
		// The entry before the last in the chain status list is read as the authority status. With
		// one entry or none, only the overall chain status is used below.
		if(qtdStatus > 1) {
			statusCertificadoAutoridadeCertificadora = statusCadeiaCarimbo.getStatus().get(qtdStatus - 2);
		} 

		if (statusCertificadoAutoridadeCertificadora == null) {
			if (statusCadeiaCarimbo.getStatusVerificacao().ordinal() > 1) {
				adicionarMensagem("erro.carimbo.cadeia", (Exception) null, StatusVerificacaoEnum.INVALIDO);
			} else if (statusCadeiaCarimbo.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
				adicionarMensagem("alerta.carimbo.cadeia", (Exception) null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			}
		} else {
			// With an authority status present, an error needs both the chain and the authority to
			// have failed, and an alert needs both to be VALIDO_COM_ALERTA.
			if (statusCadeiaCarimbo.getStatusVerificacao().ordinal() > 1
					&& statusCertificadoAutoridadeCertificadora.getStatusVerificacao().ordinal() > 1) {
				adicionarMensagem("erro.carimbo.cadeia", (Exception) null, StatusVerificacaoEnum.INVALIDO);
			} else if (statusCadeiaCarimbo.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO_COM_ALERTA
					&& statusCertificadoAutoridadeCertificadora.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
				adicionarMensagem("alerta.carimbo.cadeia", (Exception) null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			}
		}
	
		StatusCertificadoVerificacao statusCertificadoCarimbo = statusCadeiaCarimbo.getStatusCertificadoVerificado();
		
		// Must run before the certificate status is read below, because it can set that status to
		// VALIDO_COM_ALERTA.
		verificarPropositoCertificado(statusCertificadoCarimbo);
	
		if (statusCertificadoCarimbo.getStatusVerificacao().ordinal() > 1) {
			adicionarMensagem("erro.carimbo.certificado", (Exception) null, StatusVerificacaoEnum.INVALIDO);
		} else if (statusCertificadoCarimbo.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
			adicionarMensagem("alerta.carimbo.certificado", (Exception) null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		}
	}

	/**
	 * Requires digitalSignature, nonRepudiation and the timeStamping extended usage. Any missing
	 * one lowers the certificate to VALIDO_COM_ALERTA and adds an alert to both the certificate
	 * and the stamp status.
	 */
	private void verificarPropositoCertificado(StatusCertificadoVerificacao statusCertificadoCarimbo) {
		X509Certificado certificado = statusCertificadoCarimbo.getCertificado();
	
		String chavesAusentes = "";
	
		if (!certificado.existeUsoChave(KeyUsage.DIGITAL_SIGNATURE)) {
			chavesAusentes = chavesAusentes + " digitalSignature,";
		}
		if (!certificado.existeUsoChave(KeyUsage.NON_REPUDIATION)) {
			chavesAusentes = chavesAusentes + " nonRepudiation,";
		}
		if (!certificado.existeUsoChaveExtendido(X509ExtendedKeyUsage.KEY_USAGE_TIME_STAMPING)) {
			chavesAusentes = chavesAusentes + " timeStamping,";
		}
	
		if (!chavesAusentes.isEmpty()) {
			// Drops the trailing comma. For example, missing nonRepudiation and timeStamping gives
			// " nonRepudiation, timeStamping".
			chavesAusentes = chavesAusentes.substring(0, chavesAusentes.length() - 1);

			adicionarMensagem("alerta.certificado.proposito.invalido", statusCertificadoCarimbo,
					StatusVerificacaoEnum.VALIDO_COM_ALERTA, chavesAusentes);

			adicionarMensagem("alerta.carimbo.certificado", (Exception) null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		}
	
	}

	private StatusCarimbo verificarIntegridadeBytes(Carimbo carimbo,
			byte[] conteudoAssinado, X509Certificado certificado) {

		statusCarimbo = new StatusCarimbo(StatusVerificacaoEnum.VALIDO, carimbo);
		try {
			verificarPreCondicoes(carimbo, certificado);
		} catch (ExcecaoCarimbo e) {
			return statusCarimbo;
		}

		if (conteudoAssinado != null) {
			verificarHashConteudo(carimbo.getTSTInfo().getHash(), conteudoAssinado);
		} else {
			// With no content, the integrity check records an error instead of passing silently.
			adicionarMensagem("erro.carimbo.assinatura.atributos", (Exception) null, StatusVerificacaoEnum.INVALIDO);
		}

		atualizarDataReferenciaAtual();
		
		preencherStatusSemCadeia(certificado);
		
		return statusCarimbo;
	}

	private StatusCarimbo verificarIntegridadeStream(Carimbo carimbo,
			InputStream conteudoAssinado, X509Certificado certificado) {

		statusCarimbo = new StatusCarimbo(StatusVerificacaoEnum.VALIDO, carimbo);

		try {
			verificarPreCondicoes(carimbo, certificado);
		} catch (ExcecaoCarimbo e) {
			return statusCarimbo;
		}

		// A null stream skips the content check, unlike the byte variant, which records an error.
		if (conteudoAssinado != null) {
			verificarHashConteudo(carimbo, conteudoAssinado);
		}

		atualizarDataReferenciaAtual();
		
		preencherStatusSemCadeia(certificado);
		
		return statusCarimbo;
	}

	private void verificarPreCondicoes(Carimbo carimbo, X509Certificado certificado) throws ExcecaoCarimbo {
		if (carimbo == null) {
			adicionarMensagem(CHAVE_ERRO_CARIMBO_AUSENTE, (Exception) null, StatusVerificacaoEnum.INVALIDO);
			throw new ExcecaoCarimbo();
		}
	
		if (carimbo.getCMSSignedData() != null) {
			SignerInformation info = carimbo.getSignerInformation();
	
			if (certificado != null) {
				// The signature is checked with the given certificate, which may differ from the
				// one embedded in the stamp.
				verificarAssinatura(carimbo, certificado, info);
			} else {
				// Without a certificate the signature cannot be checked, so the stamp is marked
				// INVALIDO_NAO_INTEGRO.
				adicionarMensagem("erro.carimbo.assinatura.integridade.certificado.ausente", (Exception) null,
						StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			}
		} else {
			adicionarMensagem("erro.carimbo.assinatura.ausente", (Exception) null, StatusVerificacaoEnum.INVALIDO);
		}
	}

	/**
	 * Tries the BouncyCastle signer verifier first. Exceptions that flag erroIdentificado fall
	 * back to a manual check of the signature over the signed attributes and of the
	 * message-digest attribute against the token content. A successful manual check does not
	 * clear messages already recorded, so a digest mismatch stays INVALIDO_NAO_INTEGRO.
	 */
	private void verificarAssinatura(Carimbo carimbo, X509Certificado certificado, SignerInformation info) {
		boolean erroIdentificado = false;
		
		JcaSimpleSignerInfoVerifierBuilder JcaSimpleSignerInfoVerifierBuilder = new JcaSimpleSignerInfoVerifierBuilder();
	
		try {
			// 1 - Para validar assinatura de apenas um signatário
			if (certificado.getX509Certificate() != null) {
				// setProvider("BC") needs the BouncyCastle provider registered under the name
				// "BC".
				if (!info.verify(JcaSimpleSignerInfoVerifierBuilder.setProvider("BC").build(certificado.getX509Certificate().getPublicKey()))) {
					adicionarMensagem(CHAVE_ERRO_ASSINATURA_INVALIDA_NAO_INTEGRA, (Exception) null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
				}
			} else {
					adicionarMensagem("erro.carimbo.assinatura.integridade.certificado.ausente", (Exception) null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			}
		} catch (OperatorCreationException e) {
			// 2 - provavelmente é outro OID. Vamos tentar com o verify manual mesmo ...
			erroIdentificado = true;
		} catch (CMSSignerDigestMismatchException e) {
			// 3 - O data foi alterado (inválido e não integro)
			erroIdentificado = true;
			adicionarMensagem("erro.carimbo.assinatura.invalida.nao.integra.conteudo.alterado", (Exception) null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
		} catch (CMSVerifierCertificateNotValidException e) {
			// 4 - tentar o verify manual mais uma vez
			erroIdentificado = true;
		} catch (CMSException e) {
			//5 - Provavelmente algum atributo contem um unsigned. Toda a varificação é manual mesmo
			if (e.getMessage().contains("attribute MUST NOT be an unsigned attribute")) { 
				erroIdentificado = true;
			} else {
				// 6 - Erro, outro tipo de exception
				adicionarMensagem("erro.carimbo.assinatura.invalida.estrutura", (Exception) null, StatusVerificacaoEnum.INVALIDO);
			}
		}
		
		if(erroIdentificado) {
			try {
				verificarAssinaturaManual(carimbo, info.getEncodedSignedAttributes(), info.getSignature(), certificado);
			} catch (IOException e) {
				adicionarMensagem("erro.carimbo.assinatura.invalida.nao.integra", e, StatusVerificacaoEnum.INVALIDO);
			}
		}
	}

	private void verificarAssinaturaManual(Carimbo carimbo, byte[] atributosAssinados, byte[] assinatura, X509Certificado certificado) {

		String algAssinatura;

		// An algorithm with no mapping falls back to the hash name joined with "withRSA". If the
		// provider does not know the resulting name, NoSuchAlgorithmException is recorded.
		if ((algAssinatura = nomeAlgoritmoAssinatura(carimbo.getAlgAssinatura())) == null)
			algAssinatura = carimbo.getAlgHash() + "withRSA";

		Signature signature;
		try {
			// Fails with NoSuchProviderException if no provider named "BC" is registered.
			signature = Signature.getInstance(algAssinatura, "BC");

			signature.initVerify(certificado.getX509Certificate().getPublicKey());
			// When signed attributes are present, the CMS signature covers their DER encoding, not
			// the content itself.
			signature.update(atributosAssinados);

			if (!signature.verify(assinatura)) {
				adicionarMensagem(CHAVE_ERRO_ASSINATURA_INVALIDA_NAO_INTEGRA, (Exception) null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			}

			// The signature covers only the signed attributes, so the message-digest attribute is
			// compared with the digest of the token content (the encoded TSTInfo).
			byte[] hashConteudo = calcularHash(carimbo.getAlgHash(), new ByteArrayInputStream((byte[]) carimbo.getCMSSignedData().getSignedContent().getContent()), false);
			if (!Arrays.equals(ASN1OctetString.getInstance(obterAtributo(carimbo.getSignerInformation(), CMSAttributes.messageDigest)).getOctets(), hashConteudo)) {
				adicionarMensagem("erro.carimbo.assinatura.invalida.nao.integra.conteudo.alterado", (Exception) null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			}
		} catch (InvalidKeyException e) {
			adicionarMensagem("erro.carimbo.assinatura.invalida.parametro.verificacao.certificado", e, StatusVerificacaoEnum.INVALIDO);
		} catch (NoSuchAlgorithmException e) {
			adicionarMensagem("erro.carimbo.assinatura.invalida.parametro.verificacao.algoritmo", e, StatusVerificacaoEnum.INVALIDO);
		} catch (NoSuchProviderException e) {
			adicionarMensagem("erro.carimbo.assinatura.invalida.parametro.verificacao.provider", e, StatusVerificacaoEnum.INVALIDO);
		} catch (Exception e) {
			adicionarMensagem("erro.carimbo.assinatura.invalida.atributos.assinados", e, StatusVerificacaoEnum.INVALIDO);
		}
	}

	/**
	 * Only the SHA family with RSA or ECDSA is mapped; any other value returns null and triggers
	 * the RSA fallback.
	 */
	private static String nomeAlgoritmoAssinatura(AlgoritmoAssinatura alg) {
	
		switch (alg) {
		case SHA1_WITH_ECDSA_ENCRYPTION:
			return "SHA1withECDSA";
		case SHA1_WITH_RSA_ENCRYPTION:
			return "SHA1withRSA";
		case SHA224_WITH_ECDSA_ENCRYPTION:
			return "SHA224withECDSA";
		case SHA224_WITH_RSA_ENCRYPTION:
			return "SHA224withRSA";
		case SHA256_WITH_ECDSA_ENCRYPTION:
			return "SHA256withECDSA";
		case SHA256_WITH_RSA_ENCRYPTION:
			return "SHA256withRSA";
		case SHA384_WITH_ECDSA_ENCRYPTION:
			return "SHA384withECDSA";
		case SHA384_WITH_RSA_ENCRYPTION:
			return "SHA384withRSA";
		case SHA512_WITH_ECDSA_ENCRYPTION:
			return "SHA512withECDSA";
		case SHA512_WITH_RSA_ENCRYPTION:
			return "SHA512withRSA";
		default:
			return null;
		}
	}

	private void verificarHashConteudo(Carimbo carimbo, InputStream conteudoAssinado) {
		byte[] hashCarimbo = carimbo.getTSTInfo().getHash();
	
		byte[] hashCalculado = calcularHash(carimbo.getTSTInfo().getAlgoritmoHash(), conteudoAssinado, false);
		verificarHashConteudo(hashCarimbo, hashCalculado);
	}

	private void verificarHashConteudo(byte[] hashCarimbo, byte[] hashCalculado) {
		if (!Arrays.equals(hashCarimbo, hashCalculado)) {
			adicionarMensagem("erro.carimbo.assinatura.invalida.nao.integra.conteudo.alterado", (Exception) null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
		}
	}

	/**
	 * Marks the result as checked against the current time, since no certified date was used.
	 */
	private void atualizarDataReferenciaAtual() {
		statusCarimbo.setDataReferenciaVerificacao(new Date());
		statusCarimbo.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.ATUAL);
	}
	
	/**
	 * Replaces any chain status already set with a one-certificate placeholder. A missing
	 * certificate makes both entries INVALIDO; otherwise both are VALIDO and the chain carries a
	 * "not verified" info message. The stamp's own status is not changed here.
	 */
	private void preencherStatusSemCadeia(X509Certificado certificado) {

		StatusCadeiaVerificacao statusCadeia = null;
		StatusCertificadoVerificacao statusCertificado = null;

		if (certificado == null || certificado.getX509Certificate() == null) {
			statusCadeia = new StatusCadeiaVerificacao(StatusVerificacaoEnum.INVALIDO);
			statusCertificado = new StatusCertificadoVerificacao(StatusVerificacaoEnum.INVALIDO);

			statusCadeia.getListaErros().add((criarChaveDescricao("erro.cadeia.certificado.ausente")));
			statusCertificado.getListaErros().add((criarChaveDescricao("erro.certificado.ausente")));
			
		} else {
			statusCadeia = new StatusCadeiaVerificacao(StatusVerificacaoEnum.VALIDO);
			statusCadeia.getListaInfos().add(criarChaveDescricao("info.cadeia.nao.verificada"));

			statusCertificado = new StatusCertificadoVerificacao(StatusVerificacaoEnum.VALIDO);
			statusCertificado.setCertificado(certificado);
		}

		statusCertificado.setDataReferenciaVerificacao(new Date());
		statusCertificado.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.ATUAL);

		statusCadeia.adicionarStatusCertificado(statusCertificado);
		statusCarimbo.setStatusCadeiaCarimbo(statusCadeia);
	}
	
	/**
	 * A non-null severity passed here raises the stamp status; setStatusVerificacao ignores one
	 * lower than the current, so an alert never replaces a failed status. A null severity records
	 * an info message and leaves the status unchanged. A key already in the target list is not
	 * added twice.
	 */
	private void adicionarMensagem(String chave, Exception excecao, StatusVerificacaoEnum statusVerificacao, Object... argumentos) {
		if (statusVerificacao != null) {
			statusCarimbo.setStatusVerificacao(statusVerificacao);
		}
	
		ChaveDescricao chaveDescricao = criarChaveDescricao(chave, argumentos);
	
		if (statusVerificacao == null) {
			if (!statusCarimbo.getRetornoInfos().getListaDeChaves().contains(chave)) {
				statusCarimbo.getListaInfos().add(chaveDescricao);
			}
		} else if (statusVerificacao == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
			if (!statusCarimbo.getRetornoAlertas().getListaDeChaves().contains(chave)) {
				statusCarimbo.getListaAlertas().add(chaveDescricao);
			}
		} else {
			if (!statusCarimbo.getRetornoErros().getListaDeChaves().contains(chave)) {
				statusCarimbo.getListaErros().add(chaveDescricao);
			}
		}
	
		// The exception is attached even when the key was already present and the new description
		// was not added.
		chaveDescricao.setExcecao(excecao);
	}
	
	/**
	 * Same rules as the instance variant, but the status object is passed in, and the attached
	 * exception is always null.
	 */
	private static void adicionarMensagem(String chave, StatusAbstract statusVerificacaoCertificado, StatusVerificacaoEnum statusVerificacao, Object... argumentos) {
		if (statusVerificacao != null) {
			statusVerificacaoCertificado.setStatusVerificacao(statusVerificacao);
		}

		ChaveDescricao chaveDescricao = criarChaveDescricao(chave, argumentos);

		if (statusVerificacao == null) {
			if (!statusVerificacaoCertificado.getRetornoInfos().getListaDeChaves().contains(chave)) {
				statusVerificacaoCertificado.getListaInfos().add(chaveDescricao);
			}
		} else if (statusVerificacao == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
			if (!statusVerificacaoCertificado.getRetornoAlertas().getListaDeChaves().contains(chave)) {
				statusVerificacaoCertificado.getListaAlertas().add(chaveDescricao);
			}
		} else {
			if (!statusVerificacaoCertificado.getRetornoErros().getListaDeChaves().contains(chave)) {
				statusVerificacaoCertificado.getListaErros().add(chaveDescricao);
			}
		}

		chaveDescricao.setExcecao(null);
	}

	/**
	 * Varargs called with no arguments arrive as an empty array, not null, so the first branch is
	 * the usual one. The second is reached only when a null array is passed explicitly.
	 */
	private static ChaveDescricao criarChaveDescricao(String chave,	Object... argumentos) {
		if (argumentos != null) {
			return new ChaveDescricao(chave, Mensagens.getInstance().getString(chave, argumentos), argumentos);
		} else {
			return new ChaveDescricao(chave, Mensagens.getInstance().getString(chave), new Object[0]);
		}
	
	}
	
	/**
	 * A null or unmapped algorithm returns an empty array, which never equals a non-empty stamp
	 * hash. On failure the message is recorded and null is returned. The stream is read to its end
	 * and is not closed here; the caller owns it.
	 */
	private byte[] calcularHash(AlgoritmoHash algoritmoHash, InputStream conteudoAssinado, boolean encadeamento) {
		Digest digest = criarDigest(algoritmoHash);
	
		if (digest == null) {
			return new byte[] {};
		}
	
		byte[] hash = null;
		try {
			// A missing stream is rejected. An empty stream is hashed as empty input.
			if (conteudoAssinado == null) {
				throw new ExcecaoX509UtilCalcularHash("excecao.x509.util.calcular.hash.dados.indisponiveis");
			}
			int read;
			byte[] buffer = new byte[8192];
			while (-1 != (read = conteudoAssinado.read(buffer))) {
				digest.update(buffer, 0, read);
			}
			hash = new byte[digest.getDigestSize()];
			digest.doFinal(hash, 0);
		} catch (Exception e) {
			if (encadeamento) {
				adicionarMensagem("erro.carimbo.encadeamento.calcular.hash", e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			} else {
	
				adicionarMensagem("erro.carimbo.calcular.hash.conteudo", e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			}
		}
	
		return hash;
	}

	/**
	 * MD5 and RIPEMD160 are supported here even though hashTamanhoValido checks no length for
	 * them. Any other value returns null.
	 */
	private static Digest criarDigest(AlgoritmoHash algoritmoHash) {
		Digest digest = null;
		if (algoritmoHash != null) {
			switch (algoritmoHash) {
			case MD5:
				digest = new MD5Digest();
				break;
			case RIPEMD160:
				digest = new RIPEMD160Digest();
				break;
			case SHA1:
				digest = new SHA1Digest();
				break;
			case SHA224:
				digest = new SHA224Digest();
				break;
			case SHA256:
				digest = new SHA256Digest();
				break;
			case SHA384:
				digest = new SHA384Digest();
				break;
			case SHA512:
				digest = new SHA512Digest();
				break;
			}
		}
		return digest;
	}

	private String calcularHashHex(AlgoritmoHash algoritmoHash, InputStream conteudoAssinado) {
		// For SHA-256, the 32 hash bytes become 64 uppercase hex characters.
		return new String(Hex.encode(calcularHash(algoritmoHash, conteudoAssinado, true))).toUpperCase();
	}
}
