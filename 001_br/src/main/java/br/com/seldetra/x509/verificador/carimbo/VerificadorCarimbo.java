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

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.ess.SigningCertificate;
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

/**
 *
 * Classe responsável por realizar a verificação de uma assinatura de carimbo do
 * tempo de acordo com a norma RFC 3161.
 *
 */
public class VerificadorCarimbo {

	/**
	 * Message keys resolved through Mensagens. They also serve as deduplication keys in the status
	 * lists.
	 */
	private static final String signatureNotIntactKey = "erro.carimbo.assinatura.invalida.nao.integra";
    private static final String missingStampKey = "erro.carimbo.ausente";

	/**
	 * Null when built with the no-argument constructor. The full checks then build a chain status
	 * from the certificate alone instead of verifying the chain.
	 */
	private final VerificadorCadeia verificadorCadeia;
	/**
	 * Result of the verification in progress, written by every helper. Each public method assigns
	 * a new object, so a returned status is not changed by later calls, but one instance must not
	 * run two verifications at the same time.
	 */
	private StatusCarimbo status;

	/**
	 * Construtor da classe. Não realiza a verificação de cadeia.
	 */
	public VerificadorCarimbo() {
		this.verificadorCadeia = null;
	}

	/**
	 * Construtor da classe. Utiliza o verificador de cadeia na verificação de
	 * carimbo.
	 *
	 * @param verificadorCadeia
	 *            O verificador de cadeia utilizado na verificação de carimbo
	 */
	public VerificadorCarimbo(final VerificadorCadeia verificadorCadeia) {
		this.verificadorCadeia = verificadorCadeia;
	}

	/**
	 * Método que verifica a integridade de um carimbo de tempo, validando apenas
	 * sua assinatura criptográfica.
	 *
	 * @param carimbo O carimbo de tempo a ser verificado
	 * @return StatusCarimbo Status resultante do processo de verificação
	 */
	public StatusCarimbo verificarIntegridadeCarimbo(final Carimbo carimbo) {
		return this.verificarIntegridadeStream(carimbo, (InputStream) null, carimbo.getCertificado());
	}

	/**
	 * Método que verifica a integridade de um carimbo de tempo, validando apenas
	 * sua assinatura criptográfica e o hash do conteúdo associado à assinatura
	 * criptográfica do carimbo.
	 *
	 * @param carimbo     O carimbo de tempo a ser verificado
	 * @param streamAssinado Conteúdo associado à assinatura criptográfica do carimbo
	 * @return StatusCarimbo Status resultante do processo de verificação
	 */
	public StatusCarimbo verificarIntegridadeCarimbo(final Carimbo carimbo, final InputStream streamAssinado) {
		return this.verificarIntegridadeStream(carimbo, streamAssinado, carimbo.getCertificado());
	}

	/**
	 * Método que verifica a integridade de um carimbo de tempo, validando sua
	 * assinatura criptográfica.
	 *
	 * @param carimbo     O carimbo de tempo a ser verificado
	 * @param certificado O certificado a ser utilizado na verificação de assinatura
	 * @return StatusCarimbo Status resultante do processo de verificação
	 */
	public StatusCarimbo verificarIntegridadeCarimbo(final Carimbo carimbo, final X509Certificado certificado) {
		return this.verificarIntegridadeStream(carimbo, (InputStream) null, certificado);
	}

	/**
	 * Método que verifica a integridade de um carimbo de tempo, validando sua
	 * assinatura criptográfica e o hash do conteúdo associado à assinatura
	 * criptográfica do carimbo.
	 *
	 * @param carimbo     O carimbo de tempo a ser verificado
	 * @param streamAssinado Conteúdo associado à assinatura criptográfica do carimbo
	 * @param certificado O certificado a ser utilizado na verificação de assinatura
	 * @return StatusCarimbo Status resultante do processo de verificação
	 */
	public StatusCarimbo verificarIntegridadeCarimbo(final Carimbo carimbo, final InputStream streamAssinado, final X509Certificado certificado) {
		return this.verificarIntegridadeStream(carimbo, streamAssinado, certificado);
	}

	/**
	 * Método que verifica a integridade de um carimbo de tempo, validando apenas
	 * sua assinatura criptográfica.
	 *
	 * @param carimbo O carimbo de tempo a ser verificado
	 * @param conteudoAssinado Conteúdo associado à assinatura criptográfica do carimbo
	 * @return StatusCarimbo Status resultante do processo de verificação
	 */
	public StatusCarimbo verificarIntegridadeCarimbo(final Carimbo carimbo, final byte[] conteudoAssinado) {
		return this.verificarIntegridadeBytes(carimbo, conteudoAssinado, carimbo.getCertificado());
	}

	/**
	 * Método que verifica a integridade de um carimbo de tempo, validando apenas
	 * sua assinatura criptográfica e o hash do conteúdo associado à assinatura
	 * criptográfica do carimbo.
	 *
	 * @param carimbo     O carimbo de tempo a ser verificado
	 * @param conteudoAssinado Conteúdo associado à assinatura criptográfica do carimbo
	 * @param certificado O certificado a ser utilizado na verificação de assinatura
	 * @return StatusCarimbo Status resultante do processo de verificação
	 */
	public StatusCarimbo verificarIntegridadeCarimbo(final Carimbo carimbo, final byte[] conteudoAssinado, final X509Certificado certificado) {
		return this.verificarIntegridadeBytes(carimbo, conteudoAssinado, certificado);
	}

	/**
	 * Full check with the stamp's own certificate and no content. A null dataReferencia uses the
	 * stamp date while the stamp is still valid.
	 */
	public StatusCarimbo verificarCarimboCompleto(final Carimbo carimbo, final Date dataReferencia) {
		return this.verificarCarimboStream(carimbo, (InputStream) null, carimbo.getCertificado(), dataReferencia);
	}

	public StatusCarimbo verificarCarimboCompleto(final Carimbo carimbo, final InputStream streamAssinado, final Date dataReferencia) {
		return this.verificarCarimboStream(carimbo, streamAssinado, carimbo.getCertificado(), dataReferencia);
	}

	public StatusCarimbo verificarCarimboCompleto(final Carimbo carimbo, final X509Certificado certificado, final Date dataReferencia) {
		return this.verificarCarimboStream(carimbo, (InputStream) null, certificado, dataReferencia);
	}

	public StatusCarimbo verificarCarimboCompleto(final Carimbo carimbo, final InputStream streamAssinado, final X509Certificado certificado, final Date dataReferencia) {
		return this.verificarCarimboStream(carimbo, streamAssinado, certificado, dataReferencia);
	}

	public StatusCarimbo verificarCarimboCompleto(final Carimbo carimbo, final byte[] conteudoAssinado, final Date dataReferencia) {
		return this.verificarCarimboBytes(carimbo, conteudoAssinado, carimbo.getCertificado(), dataReferencia);
	}

	public StatusCarimbo verificarCarimboCompleto(final Carimbo carimbo, final byte[] conteudoAssinado, final X509Certificado certificado, final Date dataReferencia) {
		return this.verificarCarimboBytes(carimbo, conteudoAssinado, certificado, dataReferencia);
	}

	/**
	 * Método que verifica se as informações de uma requisição de carimbo de tempo
	 * condizem com as informações de um carimbo de tempo respondido.
	 *
	 * @param carimbo     As informações do carimbo respondido
	 * @param requisicao As informações da requisição do carimbo
	 * @return StatusCarimbo Status resultante do processo de verificação
	 */
	public StatusCarimbo verificarCarimboRequisicao(final Carimbo carimbo, final Requisicao requisicao) {

		// Starts as VALIDO. Checks only register problems, so the result stays VALIDO unless
		// something is registered.
		status = new StatusCarimbo(StatusVerificacaoEnum.VALIDO, carimbo);

		if (carimbo == null) {
			this.registrarStatus(VerificadorCarimbo.missingStampKey, null, StatusVerificacaoEnum.INVALIDO);
			return status;
		}

		if (requisicao == null) {
			this.registrarStatus("erro.carimbo.requisicao.ausente", null, StatusVerificacaoEnum.INVALIDO);
			return status;
		}

		// All four checks run even after one fails, so every mismatch is reported.
		this.verificarNonce(carimbo, requisicao);

		this.verificarHashRequisicao(carimbo, requisicao);

		this.verificarPoliticaRequisicao(carimbo, requisicao);

		this.verificarCertificadoRequisicao(carimbo, requisicao);

		// atualiza o status da cadeia do carimbo verificado
		this.atualizarDataReferencia();
		// The chain is not verified here. Its status only reflects whether the stamp carries a
		// certificate.
		this.atualizarStatusCadeia(carimbo.getCertificado());

		return status;

	}

	/**
	 * Método que verifica o encadeamento de certificados de um carimbo de tempo com
	 * base no carimbo anteriormente apresentado.
	 *
	 * @param carimboAnterior        O carimbo anterior que será feito o
	 *                               encadeamento de certificado
	 * @param carimboAtual O carimbo que contém a extensão de encadeamento
	 * @return StatusCarimbo Status resultante do processo de verificação
	 */
	public StatusCarimbo verificarEncadeamentoCertificado(final Carimbo carimboAnterior, final Carimbo carimboAtual) {

		// The status refers to the previous stamp, and that stamp's certificate is used for the
		// chain status.
		status = new StatusCarimbo(StatusVerificacaoEnum.VALIDO, carimboAnterior);

		if (carimboAtual == null || carimboAnterior == null) {
			this.registrarStatus(VerificadorCarimbo.missingStampKey, null, StatusVerificacaoEnum.INVALIDO);
			return status;
		}

		final AlgoritmoHash algoritmoHash = carimboAtual.getTSTInfo().getAlgoritmoHashEncadeamento();
		// The hash covers the DER encoding of the whole ContentInfo of the previous stamp, not
		// only its signature value.
		final ByteArrayInputStream streamAssinatura = new ByteArrayInputStream(carimboAnterior.getCMSSignedData().getContentInfo().getDEREncoded());
		final String hashAssinaturaAnterior 	= calcularHashHex(algoritmoHash, streamAssinatura);

		final String expVal = carimboAtual.getTSTInfo().getValorExtensaoEncadeamento();

		// The computed hex is uppercase; the comparison ignores case.
		if (!hashAssinaturaAnterior.equalsIgnoreCase(expVal)) {
			this.registrarStatus("erro.carimbo.encadeamento.hash.diferente", null, StatusVerificacaoEnum.INVALIDO);
		}

		// atualiza o status da cadeia do carimbo verificado
		this.atualizarDataReferencia();
		this.atualizarStatusCadeia(carimboAnterior.getCertificado());

		return status;

	}

	/**
	 * Método privado que auxilia na verificação do encadeamento de certificados de
	 * um carimbo de tempo com base no carimbo anteriormente apresentado.
	 *
	 * @param carimboAnterior        O carimbo anterior que será feito o
	 *                               encadeamento de certificado
	 * @param carimboAtual O carimbo que contém a extensão de encadeamento
	 * @return StatusCarimbo Status resultante do processo de verificação
	 */
	private StatusCarimbo verificarEncadeamento(final Carimbo carimboAnterior, final Carimbo carimboAtual) {

		status = new StatusCarimbo(StatusVerificacaoEnum.VALIDO, carimboAnterior);

		if (carimboAtual == null || carimboAnterior == null) {
			this.registrarStatus(VerificadorCarimbo.missingStampKey, null, StatusVerificacaoEnum.INVALIDO);
			return status;
		}

		// Verifica o encadeamento
		final AlgoritmoHash algoritmoHash     = carimboAtual.getTSTInfo().getAlgoritmoHashEncadeamento();
		final ByteArrayInputStream streamAssinatura = new ByteArrayInputStream(carimboAnterior.getCMSSignedData().getContentInfo().getDEREncoded());
		final String hashAssinaturaAnterior   = this.calcularHashHex(algoritmoHash, streamAssinatura);
		final String extensaoValorEncadeamento = carimboAtual.getTSTInfo().getValorExtensaoEncadeamento();

		if (!hashAssinaturaAnterior.equalsIgnoreCase(extensaoValorEncadeamento)) {
			this.registrarStatus("erro.carimbo.encadeamento.hash.diferente", null, StatusVerificacaoEnum.INVALIDO);
		}

		// atualiza o status da cadeia do carimbo verificado
		this.atualizarDataReferencia();
		this.atualizarStatusCadeia(carimboAnterior.getCertificado());

		return status;

	}

	/**
	 * Método privado que auxilia na verificação de se as informações de uma
	 * requisição de carimbo de tempo condizem com as informações de um carimbo de
	 * tempo respondido.
	 *
	 * @param carimbo     As informações do carimbo respondido
	 * @param requisicao As informações da requisição do carimbo
	 * @return StatusCarimbo Status resultante do processo de verificação
	 */
	private StatusCarimbo verificarRequisicao(final Carimbo carimbo, final Requisicao requisicao) {

		status = new StatusCarimbo(StatusVerificacaoEnum.VALIDO, carimbo);

		if (carimbo == null) {
			this.registrarStatus(VerificadorCarimbo.missingStampKey, null, StatusVerificacaoEnum.INVALIDO);
			return status;
		}

		if (requisicao == null) {
			this.registrarStatus("erro.carimbo.requisicao.ausente", null, StatusVerificacaoEnum.INVALIDO);
			return status;
		}

		// verificarNonce
		final BigInteger nonceEsperado = carimbo.getTSTInfo().getNonce();
		final BigInteger nonceInformado = requisicao.getNonce();

		if (nonceEsperado != null && nonceInformado == null) {
			this.registrarStatus("info.carimbo.requisicao.nonce.presente", null, null);
		}
		if (nonceEsperado == null && nonceInformado != null) {
			this.registrarStatus("erro.carimbo.requisicao.nonce.ausente", null, StatusVerificacaoEnum.INVALIDO);
		}
		if (nonceEsperado != null && nonceInformado != null) {
			if (nonceInformado.compareTo(nonceEsperado) != 0) {
				this.registrarStatus("erro.carimbo.requisicao.nonce.diferente", null, StatusVerificacaoEnum.INVALIDO);
			}
		}

		// verificarHashRequisicao
		final AlgoritmoHash algoritmoHashExpected = carimbo.getTSTInfo().getAlgoritmoHash();
		final AlgoritmoHash algoritmoHash = requisicao.getAlgoritmoHash();

		if (algoritmoHashExpected != algoritmoHash) {
			this.registrarStatus("erro.carimbo.requisicao.algoritmo.hash.diferente", null, StatusVerificacaoEnum.INVALIDO, algoritmoHash, algoritmoHashExpected);
		} else {
			final byte[] hashEsperado = carimbo.getTSTInfo().getHash();
			final byte[] hashInformado = requisicao.getHash();
			this.compararHashRequisicao(hashEsperado, hashInformado, algoritmoHash);
		}

		// verificarPoliticaRequisicao
		final String reqPolicy = requisicao.getReqPolicy();
		final String policyIDExpected = carimbo.getTSTInfo().getPolicyID();
		if (reqPolicy != null && !"".equals(reqPolicy)) {
			if (!reqPolicy.equals(policyIDExpected)) {
				this.registrarStatus("erro.carimbo.requisicao.oid.politica.diferente", null, StatusVerificacaoEnum.INVALIDO, reqPolicy, policyIDExpected);
			}
		}

		// verificarCertificadoRequisicao
		if (requisicao.getCertReq().isTrue() && carimbo.getCertificado() == null) {
			this.registrarStatus("erro.carimbo.requisicao.certificado.ausente", null, StatusVerificacaoEnum.INVALIDO);
		}
		if (!requisicao.getCertReq().isTrue() && carimbo.getCertificado() != null) {
			this.registrarStatus("info.carimbo.requisicao.certificado.presente", null, null);
		}


		// atualiza o status da cadeia do carimbo verificado
		this.atualizarDataReferencia();
		this.atualizarStatusCadeia(carimbo.getCertificado());

		return status;

	}

	/**
	 * Método privado que verifica se um nonce existe entre as informações da requisição de carimbo de tempo e o carimbo de tempo respondido.
	 *
	 * @param carimbo  As informações do carimbo respondido
	 * @param requisicao As informações da requisição do carimbo
	 */
	private void verificarNonce(final Carimbo carimbo, final Requisicao requisicao) {
		final BigInteger nonceEsperado = carimbo.getTSTInfo().getNonce();
		final BigInteger nonceInformado = requisicao.getNonce();

		// nonce presente apenas no carimbo é registrado como informação
		if (nonceEsperado != null && nonceInformado == null) {
			this.registrarStatus("info.carimbo.requisicao.nonce.presente", null, null);
		}
		// A nonce sent in the request but missing from the response makes the stamp invalid. The
		// opposite case is only noted as info.
		if (nonceEsperado == null && nonceInformado != null) {
			this.registrarStatus("erro.carimbo.requisicao.nonce.ausente", null, StatusVerificacaoEnum.INVALIDO);
		}
		if (nonceEsperado != null && nonceInformado != null) {
			// The nonces are compared as numbers with compareTo.
			if (nonceInformado.compareTo(nonceEsperado) != 0) {
				this.registrarStatus("erro.carimbo.requisicao.nonce.diferente", null, StatusVerificacaoEnum.INVALIDO);
			}
		}
	}

	/**
	 * Método privado que verifica se o hash de uma requisição de carimbo de tempo
	 * condizem com o hash de um carimbo de tempo respondido.
	 *
	 * @param carimbo  As informações do carimbo respondido
	 * @param requisicao As informações da requisição do carimbo
	 */
    private void verificarHashRequisicao(Carimbo carimbo, Requisicao requisicao) {
    	
    	AlgoritmoHash algoritmoHashExpected = carimbo.getTSTInfo().getAlgoritmoHash();
    	AlgoritmoHash algoritmoHash = requisicao.getAlgoritmoHash();
    	
    	// Compared by enum identity. When the algorithms differ, the hashes are not compared at
    	// all.
    	if (algoritmoHashExpected != algoritmoHash) {
    		this.registrarStatus("erro.carimbo.requisicao.algoritmo.hash.diferente", null, StatusVerificacaoEnum.INVALIDO, algoritmoHash, algoritmoHashExpected);
    	} else {
    		byte[] hashEsperado = carimbo.getTSTInfo().getHash();
    		byte[] hashInformado = requisicao.getHash();
    		
			this.compararHashRequisicao(hashEsperado, hashInformado, algoritmoHash);
    	}
	}

	private void compararHashRequisicao(final byte[] hashEsperado, final byte[] hashInformado, final AlgoritmoHash algoritmo) {
		// The length is checked against the algorithm first, so a truncated hash is reported as a
		// size error rather than as a mismatch.
		if (VerificadorCarimbo.tamanhoHashValido(hashEsperado, algoritmo)) {

			if (!Arrays.equals(hashEsperado, hashInformado)) {
				this.registrarStatus("erro.carimbo.requisicao.hash.diferente", null, StatusVerificacaoEnum.INVALIDO);
			}
		} else {
			this.registrarStatus("erro.carimbo.requisicao.tamanho.hash", null, StatusVerificacaoEnum.INVALIDO, algoritmo, hashEsperado);
		}
	}

	/**
	 * Expected digest sizes in bytes are SHA1 20, SHA224 28, SHA256 32, SHA384 48 and SHA512 64.
	 * Other algorithms, such as MD5 or RIPEMD160, pass at any length.
	 */
	private static boolean tamanhoHashValido(final byte[] hash, final AlgoritmoHash algoritmo) {
		boolean tamanhoHash = true;
		// @formatter:off
		if (   (AlgoritmoHash.SHA1   == algoritmo && hash.length != 20)
			|| (AlgoritmoHash.SHA224 == algoritmo && hash.length != 28)
			|| (AlgoritmoHash.SHA256 == algoritmo && hash.length != 32)
			|| (AlgoritmoHash.SHA384 == algoritmo && hash.length != 48)
			|| (AlgoritmoHash.SHA512 == algoritmo && hash.length != 64)) {

			tamanhoHash = false;
		}
		// @formatter:on
		return tamanhoHash;
	}

	/**
	 * Método privado que verifica se a política de uma requisição de carimbo de tempo
	 * condizem com a política de um carimbo de tempo respondido.
	 *
	 * @param carimbo  As informações do carimbo respondido
	 * @param requisicao As informações da requisição do carimbo
	 */
	private void verificarPoliticaRequisicao(final Carimbo carimbo, final Requisicao requisicao) {

		final String reqPolicy 		  = requisicao.getReqPolicy();
		final String policyIDExpected = carimbo.getTSTInfo().getPolicyID();

		// A null or empty requested policy places no requirement on the policy in the response.
		if (reqPolicy != null && !"".equals(reqPolicy)) {
			if (!reqPolicy.equals(policyIDExpected)) {
				this.registrarStatus("erro.carimbo.requisicao.oid.politica.diferente", null, StatusVerificacaoEnum.INVALIDO, reqPolicy, policyIDExpected);
			}
		}

	}

	/**
	 * Método privado que verifica se um certificado inserido em uma requisição de carimbo de tempo
	 * condizem com um certificado de um carimbo de tempo respondido.
	 *
	 * @param carimbo  As informações do carimbo respondido
	 * @param requisicao As informações da requisição do carimbo
	 */
	private void verificarCertificadoRequisicao(final Carimbo carimbo, final Requisicao requisicao) {

		// certReq true requires the response to carry the certificate. A certificate present
		// without being requested is only noted as info.
		if (requisicao.getCertReq().isTrue() && carimbo.getCertificado() == null) {
			this.registrarStatus("erro.carimbo.requisicao.certificado.ausente", null, StatusVerificacaoEnum.INVALIDO);
		}
		if (!requisicao.getCertReq().isTrue() && carimbo.getCertificado() != null) {
			this.registrarStatus("info.carimbo.requisicao.certificado.presente", null, null);
		}

	}

	/**
	 * Método privado que verifica os dados de um carimbo de tempo para validar
	 * a estrutura definida na RFC 3161 e a integridade de acordo com a assinatura criptográfica.
	 *
	 * Quando há VerificadorCadeia, também verifica a cadeia de certificação do carimbo.
     *
     * @param carimbo     O carimbo de tempo a ser verificado
     * @param conteudoAssinado Conteúdo associado à assinatura criptográfica do carimbo
     * @param certificado O certificado a ser utilizado na verificação de assinatura
	 * @param dataReferenciaVerificacao A data de referência da verificação da cadeia
	 * @return StatusCarimbo Status resultante do processo de verificação
	 */
	private StatusCarimbo verificarCarimboBytes(final Carimbo carimbo, final byte[] conteudoAssinado, final X509Certificado certificado, final Date dataReferenciaVerificacao) {

		status = new StatusCarimbo(StatusVerificacaoEnum.VALIDO, carimbo);

		try {
			// Signature failures do not stop the flow. Only a null stamp returns here, with the
			// missing-stamp error already registered.
			this.verificarAssinatura(carimbo, certificado);
		} catch (final ExcecaoCarimbo e) {
			// significa que o carimbo é nulo
			return status;
		}

		// verifica o conteúdo assinado, se informado
		if (conteudoAssinado != null) {
			// The byte[] is not hashed here, so it must already be the digest of the signed
			// content.
			this.verificarIntegridadeBytesConteudo(carimbo.getTSTInfo().getHash(), conteudoAssinado);
		}

		this.verificarTstInfo(carimbo);

		this.verificarContentType(carimbo);

		if (certificado == null) {
			this.atualizarStatusCadeia(certificado);
			return status;
		}

		this.verificarSigningCertificate(carimbo, certificado);

		this.verificarDataCarimbo(certificado, carimbo.getDataCarimbo());

		// Without a chain verifier a chain status is derived from the certificate alone, so the
		// chain never makes the stamp invalid on this path.
		if (this.verificadorCadeia != null) {
			this.verificarCadeiaCarimbo(certificado, carimbo.getDataCarimbo(), dataReferenciaVerificacao);
		} else {
			this.atualizarStatusCadeia(certificado);
		}

		return status;

	}

	/**
	 * Método privado que verifica os dados de um carimbo de tempo para validar
	 * a estrutura definida na RFC 3161 e a integridade de acordo com a assinatura criptográfica.
	 *
	 * Quando há VerificadorCadeia, também verifica a cadeia de certificação do carimbo.
     *
	 * @param carimbo     O carimbo de tempo a ser verificado
	 * @param streamAssinado Conteúdo associado à assinatura criptográfica do carimbo
	 * @param certificado O certificado a ser utilizado na verificação de assinatura
	 * @param dataReferenciaVerificacao A data de referência da verificação da cadeia
	 * @return StatusCarimbo Status resultante do processo de verificação
	 */
	private StatusCarimbo verificarCarimboStream(final Carimbo carimbo, final InputStream streamAssinado, final X509Certificado certificado, final Date dataReferenciaVerificacao) {

		status = new StatusCarimbo(StatusVerificacaoEnum.VALIDO, carimbo);

		try {
			this.verificarAssinatura(carimbo, certificado);
		} catch (final ExcecaoCarimbo e) {
			// significa que o carimbo é nulo
			return status;
		}

		// verifica o conteúdo assinado, se informado
		if (streamAssinado != null) {
			// The stream is hashed with the TSTInfo algorithm before the comparison, unlike the
			// byte[] path, which expects the digest.
			this.verificarHashStream(carimbo, streamAssinado);
		}

		this.verificarTstInfo(carimbo);

		this.verificarContentType(carimbo);

		if (certificado == null) {
			this.atualizarStatusCadeia(certificado);
			return status;
		}

		this.verificarSigningCertificate(carimbo, certificado);

		this.verificarDataCarimbo(certificado, carimbo.getDataCarimbo());

		if (this.verificadorCadeia != null) {
			this.verificarCadeiaCarimbo(certificado, carimbo.getDataCarimbo(), dataReferenciaVerificacao);
		} else {
			this.atualizarStatusCadeia(certificado);
		}

		return status;

	}

	/**
	 * Método privado que verifica os dados de um carimbo de tempo para validar
	 * a estrutura definida na RFC 3161.
	 *
	 * @param carimbo O carimbo de tempo a ser verificado
	 */
	private void verificarTstInfo(final Carimbo carimbo) {

		final TSTInfo tstInfo = carimbo.getTSTInfo();

		String atributosAusentes = "";

		// A version of 0 is counted as missing.
		if (tstInfo.getVersao() == 0) {
			atributosAusentes += " version,";
		}

		if (tstInfo.getAlgoritmoHash() == null) {
			atributosAusentes += " hashAlgorithm,";
		}

		if (tstInfo.getHash() == null) {
			atributosAusentes += " hash,";
		}

		if (tstInfo.getNumeroSerial() == null) {
			atributosAusentes += " serialNumber,";
		}

		if (tstInfo.getGenTime() == null) {
			atributosAusentes += " genTime,";
		}

		// The last comma is dropped, so " hash, genTime," becomes " hash, genTime". All missing
		// fields are reported under one key.
		if (!atributosAusentes.isEmpty()) {
			atributosAusentes = atributosAusentes.substring(0, atributosAusentes.length() - 1);
			this.registrarStatus("erro.carimbo.tstinfo", null, StatusVerificacaoEnum.INVALIDO, atributosAusentes);
		}

	}

	/**
	 * Método privado que verifica os dados de um carimbo de tempo quanto ao tipo de conteúdo, o SignerInfo
	 * da estrutura o CMS Signed, e a quantidade de assinaturas.
	 *
	 * @param carimbo O carimbo de tempo a ser verificado
	 */
	private void verificarContentType(final Carimbo carimbo) {

		final CMSSignedData cmsSignedData = carimbo.getCMSSignedData();

		final String signedContentTypeOID = cmsSignedData.getSignedContentTypeOID();
		if (!signedContentTypeOID.equals(PKCSObjectIdentifiers.id_ct_TSTInfo.getId())) {
			this.registrarStatus("erro.carimbo.contentType", null, StatusVerificacaoEnum.INVALIDO);
		}

		// Exactly one SignerInfo is accepted; zero and several give the same error.
		final int qtdAssinaturas = cmsSignedData.getSignerInfos().getSigners().size();
		if (qtdAssinaturas != 1) {
			this.registrarStatus("erro.carimbo.quantidade.assinaturas", null, StatusVerificacaoEnum.INVALIDO);
		}

	}

	/**
	 * Método privado que verifica os dados de um carimbo de tempo quanto ao
	 * certificado usado, de acordo com o atributo "Signing Certificate" da
	 * estrutura o CMS Signed.
	 *
	 * @param carimbo     O carimbo de tempo a ser verificado
	 * @param certificado O certificado a ser utilizado na verificação de assinatura
	 */
	private void verificarSigningCertificate(final Carimbo carimbo, final X509Certificado certificado) {

		final SignerInformation signerInformation = carimbo.getSignerInformation();

		// certificado usado de acordo com o atributo SignedCertificate
		// (RFC 2634)
		final CertificateRef refSignedCert = getSigningCertificateRef(signerInformation);
		CertificateRef refSignedCertV2 = null;

		// SigningCertificate (v1) takes precedence. The v2 attribute is read only when v1 is
		// absent, and having neither attribute is an error.
		if (refSignedCert != null) {
			verificarCertificadoReferencia(refSignedCert, certificado, false);
		} else {
			// certificado usado de acordo com o atributo SignedCertificateV2
			// (RFC 5035)
			refSignedCertV2 = getSigningCertificateV2Ref(signerInformation);
			if (refSignedCertV2 != null) {
				verificarCertificadoReferencia(refSignedCertV2, certificado, true);
			} else {
				this.registrarStatus("erro.carimbo.atributo.ausente.signingCertificate", null, StatusVerificacaoEnum.INVALIDO);
			}
		}
	}

	private CertificateRef getSigningCertificateRef(final SignerInformation signinInfo) {

		CertificateRef refSignedCert = null;

		// certificado usado de acordo com o atributo SignedCertificate
		// (RFC 2634)
		final DEREncodable signingCert = getSignedAttributeValue(signinInfo, PKCSObjectIdentifiers.id_aa_signingCertificate);

		if (signingCert == null) {
			return null;
		}

		// Only the first certificate reference in the attribute is checked.
		refSignedCert = CertificateRef.getInstance(SigningCertificate.getInstance(signingCert).getCerts()[0]);

		return refSignedCert;
	}

	private static CertificateRef getSigningCertificateV2Ref(final SignerInformation signerInformation) {
		CertificateRef refSignedCertV2 = null;

		// certificado usado de acordo com o atributo SignedCertificateV2 (RFC
		// 5035)
		final DEREncodable signingCertV2 = getSignedAttributeValue(signerInformation, PKCSObjectIdentifiers.id_aa_signingCertificateV2);

		if (signingCertV2 == null) {
			return null;
		}

		refSignedCertV2 = CertificateRef.getInstance(BRySigningCertificateV2.getInstance(signingCertV2).getCerts()[0]);

		return refSignedCertV2;
	}

	private static DEREncodable getSignedAttributeValue(final SignerInformation signerInformation, final DERObjectIdentifier attrOID) {
		final Attribute attr = signerInformation.getSignedAttributes().get(attrOID);
		// Only the first value of the attribute is returned. Null when the attribute is not among
		// the signed attributes.
		return attr != null ? attr.getAttrValues().getObjectAt(0) : null;
	}

	private void verificarCertificadoReferencia(final CertificateRef certificateRef, final X509Certificado certificado, final boolean ehSigningCertificateV2) {

		// The certificate is hashed with the algorithm named in the reference, so v1 and v2
		// references can use different algorithms.
		if (!Arrays.equals(certificateRef.getValorHash(), certificado.getHashCertificado(certificateRef.getAlgHash()))) {
			this.registrarStatus("erro.carimbo.atributo.signingCertificate.hash.diferente", null, StatusVerificacaoEnum.INVALIDO);
		}

		// Issuer and serial are optional in the reference and are compared only when present. The
		// hash is always compared.
		if (certificateRef.getEmissor() != null && !certificateRef.getEmissor().equals(certificado.getX509Certificate().getIssuerX500Principal())) {
			this.registrarStatus("erro.carimbo.atributo.signingCertificate.emissor.diferente", null, StatusVerificacaoEnum.INVALIDO);
		}

		if (certificateRef.getSerial() != null && !certificateRef.getSerial().equals(certificado.getNumeroSerial())) {
			this.registrarStatus("erro.carimbo.atributo.signingCertificate.numero.serial.diferente", null, StatusVerificacaoEnum.INVALIDO);
		}

		if (ehSigningCertificateV2 && certificateRef.getVerdadeiroAlgHash() == AlgoritmoHash.SHA256) {
			this.registrarStatus("info.carimbo.atributo.signingCertificate.algoritmo.hash.SHA256.presente", null, null);
		}

	}

	/**
	 * Método privado que verifica a data associada a um carimbo de tempo. Este
	 * método não garante que a data associada a um carimbo possa ser confiável. A
	 * data será confiável quando o carimbo for verificado com verificação completa
	 * fazendo a validação de todo o caminho de certificação. Este método não
	 * verifica a integridade ou autenticidade do arquivo assinado ou carimbado.
	 *
	 * @param certificado O certificado a ser utilizado na verificação de assinatura
	 * @param dataCarimbo A data do carimbo de tempo
	 */
	private void verificarDataCarimbo(final X509Certificado certificado, final Date dataCarimbo) {

		// carimbo de tempo no futuro
		if (dataCarimbo.after(new Date())) {
			this.registrarStatus("erro.carimbo.data.posterior", null, StatusVerificacaoEnum.INVALIDO);
		}

		// carimbo de tempo não está dentro do período de validade do certificado
		if (dataCarimbo.before(certificado.getDataInicio()) || dataCarimbo.after(certificado.getDataTermino())) {
			this.registrarStatus("erro.carimbo.invalido.periodo.validade.certificado", null, StatusVerificacaoEnum.INVALIDO);
		}

		// avisa que o certificado está vencido
		if (certificado.getDataTermino().before(new Date())) {

			// se é valido, avisa que está expirado
			if (status.getStatusVerificacao().ordinal() <= 1) {
				this.registrarStatus("info.carimbo.expirado", null, null);
			}

		}

	}

	/**
	 * Método privado que verifica a cadeia de certificação de um carimbo de tempo
	 * de acordo com a data de referência informada.
	 *
	 * @param certificado         O certificado a ser utilizado na verificação de
	 *                            assinatura
	 * @param dataCarimbo         A data do carimbo de tempo
	 * @param dataReferencia      A data de validação utilizada na verificação da
	 *                            cadeia
	 */
	private void verificarCadeiaCarimbo(final X509Certificado certificado, final Date dataCarimbo, Date dataReferencia) {

		// sem data informada, usa a data do carimbo se ele ainda é válido
		if (dataReferencia == null) {
			// Ordinals 0 and 1 count as valid states, which ties this check to the declaration
			// order of StatusVerificacaoEnum. When the stamp has already failed, null is passed to
			// the chain verifier.
			dataReferencia = status.getStatusVerificacao().ordinal() <= 1 ? dataCarimbo : null;
		}

		final StatusCadeiaVerificacao statusCadeia = this.verificadorCadeia.verificarCadeia(certificado, dataReferencia, null);

		// The reference type follows the date actually passed to the chain verifier. A given or
		// derived date is recorded as CERTIFICADA; none is recorded as ATUAL with the current
		// time.
		if (dataReferencia != null) {
			status.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.CERTIFICADA);
			status.setDataReferenciaVerificacao(dataReferencia);
		} else {
			status.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.ATUAL);
			status.setDataReferenciaVerificacao(new Date());
		}

		status.setStatusCadeiaCarimbo(statusCadeia);

		// The chain result is mapped onto the stamp. Any state past the valid ones makes the stamp
		// invalid, and a chain alert becomes a stamp alert.
		if (statusCadeia.getStatusVerificacao().ordinal() > 1) {
			this.registrarStatus("erro.carimbo.cadeia", null, StatusVerificacaoEnum.INVALIDO);
		} else if (statusCadeia.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
			this.registrarStatus("alerta.carimbo.cadeia", null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		}

		// considera os KeyUsage e ExtendedKeyUsage do certificado
		final StatusCertificadoVerificacao certificadoVerificado = statusCadeia.getStatusCertificadoVerificado();
		// Must run before the status check below. It can downgrade the certificate status to
		// VALIDO_COM_ALERTA, which is then reflected on the stamp.
		this.verificarProposito(certificadoVerificado);
		if (certificadoVerificado.getStatusVerificacao().ordinal() > 1) {
			this.registrarStatus("erro.carimbo.certificado", null, StatusVerificacaoEnum.INVALIDO);
		} else if (certificadoVerificado.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
			this.registrarStatus("alerta.carimbo.certificado", null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		}

	}

	/**
	 * Método privado que auxilia na verificação da cadeia de certificação de um
	 * carimbo de tempo, que trata especificamente dos KeyUsage e ExtendedKeyUsage
	 * do certificado.
	 *
	 * @param certificado Status da verificação do certificado
	 */
	private void verificarProposito(final StatusCertificadoVerificacao certificado) {

		final X509Certificado x509Cert = certificado.getCertificado();
		String atributosAusentes = "";

		if (!x509Cert.existeUsoChave(KeyUsage.DIGITAL_SIGNATURE)) {
			atributosAusentes += " digitalSignature,";
		}
		if (!x509Cert.existeUsoChave(KeyUsage.NON_REPUDIATION)) {
			atributosAusentes += " nonRepudiation,";
		}
		if (!x509Cert.existeUsoChaveExtendido(X509ExtendedKeyUsage.KEY_USAGE_TIME_STAMPING)) {
			atributosAusentes += " timeStamping,";
		}

		// The trailing comma is removed, so " digitalSignature, timeStamping," becomes "
		// digitalSignature, timeStamping". A missing purpose gives an alert, never an error.
		if (!atributosAusentes.isEmpty()) {
			atributosAusentes = atributosAusentes.substring(0, atributosAusentes.length() - 1);
			certificado.setStatusVerificacao(StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			this.registrarStatusAbstract("alerta.certificado.proposito.invalido", certificado, StatusVerificacaoEnum.VALIDO_COM_ALERTA, atributosAusentes);
			this.registrarStatus("alerta.carimbo.certificado", null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		}

	}

	/**
	 * Método privado que verifica a integridade de um carimbo de tempo, validando
	 * apenas sua assinatura criptográfica.
	 *
	 * @param carimbo     O carimbo de tempo a ser verificado
	 * @param conteudoAssinado Conteúdo associado à assinatura criptográfica do carimbo
	 * @param certificado O certificado a ser utilizado na verificação de assinatura
	 * @return StatusCarimbo Status resultante do processo de verificação
	 */
	private StatusCarimbo verificarIntegridadeBytes(final Carimbo carimbo, final byte[] conteudoAssinado, final X509Certificado certificado) {

		status = new StatusCarimbo(StatusVerificacaoEnum.VALIDO, carimbo);

		try {
			this.verificarAssinatura(carimbo, certificado);
		} catch (final ExcecaoCarimbo e) {
			// significa que o carimbo é nulo
			return status;
		}

		if (conteudoAssinado != null) {
			this.verificarIntegridadeBytesConteudo(carimbo.getTSTInfo().getHash(), conteudoAssinado);
		} else {
			// In this byte[] path missing content is an error, whereas the stream variant simply
			// skips the content check.
			this.registrarStatus("erro.carimbo.assinatura.atributos", null, StatusVerificacaoEnum.INVALIDO);
		}

		// atualiza o status da cadeia do carimbo verificado
		this.atualizarDataReferencia();
		this.atualizarStatusCadeia(certificado);

		return status;

	}

	/**
	 * Método privado que verifica a integridade de um carimbo de tempo, validando
	 * apenas sua assinatura criptográfica. Ele verifica o hash do conteúdo
	 * associado à assinatura criptográfica do carimbo.
	 *
	 * @param carimbo     O carimbo de tempo a ser verificado
	 * @param streamAssinado Conteúdo associado à assinatura criptográfica do carimbo
	 * @param certificado O certificado a ser utilizado na verificação de assinatura
	 * @return StatusCarimbo Status resultante do processo de verificação
	 */
	private StatusCarimbo verificarIntegridadeStream(final Carimbo carimbo, final InputStream streamAssinado, final X509Certificado certificado) {

		status = new StatusCarimbo(StatusVerificacaoEnum.VALIDO, carimbo);

		try {
			this.verificarAssinatura(carimbo, certificado);
		} catch (final ExcecaoCarimbo e) {
			// significa que o carimbo é nulo
			return status;
		}

		if (streamAssinado != null) {
			this.verificarHashStream(carimbo, streamAssinado);
		}

		// atualiza o status da cadeia do carimbo verificado
		this.atualizarDataReferencia();
		this.atualizarStatusCadeia(certificado);

		return status;

	}

	/**
	 * Método privado que verifica a integridade de um carimbo de tempo de acordo
	 * com sua assinatura criptográfica.
	 *
	 * @param carimbo O carimbo de tempo a ser verificado
	 * @param certificado O certificado a ser utilizado na verificação de assinatura
	 */
	private void verificarAssinatura(final Carimbo carimbo, final X509Certificado certificado) throws ExcecaoCarimbo {

		if (carimbo == null) {
			this.registrarStatus(VerificadorCarimbo.missingStampKey, null, StatusVerificacaoEnum.INVALIDO);
			// Only a null stamp throws. Every other problem is registered in status and the method
			// returns normally, so callers go on with the remaining checks.
			throw new ExcecaoCarimbo();
		}

		final CMSSignedData cmsSignedData = carimbo.getCMSSignedData();
		if (cmsSignedData != null) {

			final SignerInformation signerInformation = carimbo.getSignerInformation();

			if (certificado != null) {

				boolean integrityKey = false;

				final JcaSimpleSignerInfoVerifierBuilder builder = new JcaSimpleSignerInfoVerifierBuilder();

				try {
					if (certificado.getX509Certificate() != null) {
						if (!signerInformation.verify(builder.setProvider("BC").build(certificado.getX509Certificate().getPublicKey()))) {
							this.registrarStatus(VerificadorCarimbo.signatureNotIntactKey, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
						}
					} else {
						this.registrarStatus("erro.carimbo.assinatura.integridade.certificado.ausente", null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
					}
				} catch (OperatorCreationException e) {
					// tenta a verificação direta dos atributos assinados
					integrityKey = true;
				} catch (CMSSignerDigestMismatchException e) {
					// A digest mismatch is recorded as altered content, and the signature over the
					// signed attributes is still checked, so both results can appear together.
					integrityKey = true;
					this.registrarStatus("erro.carimbo.assinatura.invalida.nao.integra.conteudo.alterado", null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
				} catch (CMSVerifierCertificateNotValidException e) {
					// tenta a verificação direta dos atributos assinados
					integrityKey = true;
				} catch (CMSException e) {

					// Matches the text of the Bouncy Castle exception message. Any other
					// CMSException, or a change in that text, sends the stamp to the structural
					// error instead of the fallback.
					if (e.getMessage().contains("attribute MUST NOT be an unsigned attribute")) {
						
						integrityKey = true;
						
					} else {
						this.registrarStatus("erro.carimbo.assinatura.invalida.estrutura", null, StatusVerificacaoEnum.INVALIDO);
					}

				}

				// The fallback checks the signature over the DER-encoded signed attributes, using
				// the JCA directly, and compares the message-digest attribute with the digest of
				// the token content (verificarAssinaturaComAlgoritmo).
				if (integrityKey) {

					try {

						final byte[] rawSignedAttributes = signerInformation.getEncodedSignedAttributes();
						final byte[] signatureRawData = signerInformation.getSignature();
						this.verificarAssinaturaComAlgoritmo(carimbo, rawSignedAttributes, signatureRawData, certificado);

					} catch (final IOException e) {
						this.registrarStatus(VerificadorCarimbo.signatureNotIntactKey, e, StatusVerificacaoEnum.INVALIDO);
					}

				}

			} else {
				this.registrarStatus("erro.carimbo.assinatura.integridade.certificado.ausente", null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			}

		} else {
			this.registrarStatus("erro.carimbo.assinatura.ausente", null, StatusVerificacaoEnum.INVALIDO);
		}

	}

	/**
	 * Same verification as the certificate branch of verificarAssinatura, for a given
	 * SignerInformation, without its null checks on the stamp and the certificate.
	 */
	private void verificarAssinaturaSignerInfo(final Carimbo carimbo, final X509Certificado certificado, final SignerInformation signerInformation) {

		boolean integrityKey = false;

		final JcaSimpleSignerInfoVerifierBuilder builder = new JcaSimpleSignerInfoVerifierBuilder();

		try {
			if (certificado.getX509Certificate() != null) {
				if (!signerInformation.verify(builder.setProvider("BC").build(certificado.getX509Certificate().getPublicKey()))) {
					this.registrarStatus(VerificadorCarimbo.signatureNotIntactKey, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
				}
			} else {
				this.registrarStatus("erro.carimbo.assinatura.integridade.certificado.ausente", null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			}
		} catch (OperatorCreationException e) {
			// tenta a verificação direta dos atributos assinados
			integrityKey = true;
		} catch (CMSSignerDigestMismatchException e) {
			integrityKey = true;
			this.registrarStatus("erro.carimbo.assinatura.invalida.nao.integra.conteudo.alterado", null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
		} catch (CMSVerifierCertificateNotValidException e) {
			// tenta a verificação direta dos atributos assinados
			integrityKey = true;
		} catch (CMSException e) {

			if (e.getMessage().contains("attribute MUST NOT be an unsigned attribute")) {
				
				integrityKey = true;
				
			} else {
				this.registrarStatus("erro.carimbo.assinatura.invalida.estrutura", null, StatusVerificacaoEnum.INVALIDO);
			}

		}

		if (integrityKey) {

			try {

				final byte[] rawSignedAttributes = signerInformation.getEncodedSignedAttributes();
				final byte[] signatureRawData = signerInformation.getSignature();
				this.verificarAssinaturaComAlgoritmo(carimbo, rawSignedAttributes, signatureRawData, certificado);

			} catch (final IOException e) {
				this.registrarStatus(VerificadorCarimbo.signatureNotIntactKey, e, StatusVerificacaoEnum.INVALIDO);
			}

		}
	}

	private void verificarAssinaturaComAlgoritmo(final Carimbo carimbo, final byte[] rawSignedAttributes, final byte[] signatureRawData, final X509Certificado certificado) {

		final AlgoritmoAssinatura algoritmoAssinatura = carimbo.getAlgAssinatura();
		String algoritmoAssinaturaStr = VerificadorCarimbo.getNomeAlgoritmoAssinatura(algoritmoAssinatura);

		if (algoritmoAssinaturaStr == null) {
			// For algorithms not mapped above, RSA is assumed and the name is built from the hash
			// enum name. For example, SHA256 gives "SHA256withRSA".
			final String hashAlgorithm = String.valueOf(carimbo.getAlgHash());
			algoritmoAssinaturaStr = hashAlgorithm + "withRSA";
		}

		try {

			// Requires the Bouncy Castle provider to be registered as "BC". Otherwise
			// NoSuchProviderException is reported below.
			final Signature validationSignature = Signature.getInstance(algoritmoAssinaturaStr, "BC");
			// The key comes from the certificate passed in, which may differ from the certificate
			// embedded in the stamp.
			validationSignature.initVerify(certificado.getX509Certificate().getPublicKey());
			validationSignature.update(rawSignedAttributes);
			if (!validationSignature.verify(signatureRawData)) {
				this.registrarStatus(VerificadorCarimbo.signatureNotIntactKey, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			}

			// The signature covers only the signed attributes, so the message-digest attribute is
			// compared with the digest of the token content (the encoded TSTInfo).
			final byte[] hashConteudo = calcularHash(carimbo.getAlgHash(), new ByteArrayInputStream((byte[]) carimbo.getCMSSignedData().getSignedContent().getContent()), false);
			final DEREncodable messageDigest = getSignedAttributeValue(carimbo.getSignerInformation(), PKCSObjectIdentifiers.pkcs_9_at_messageDigest);
			if (!Arrays.equals(ASN1OctetString.getInstance(messageDigest).getOctets(), hashConteudo)) {
				this.registrarStatus("erro.carimbo.assinatura.invalida.nao.integra.conteudo.alterado", null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			}

		} catch (final InvalidKeyException e) {
			this.registrarStatus("erro.carimbo.assinatura.invalida.parametro.verificacao.certificado", e, StatusVerificacaoEnum.INVALIDO);
		} catch (final NoSuchAlgorithmException e) {
			this.registrarStatus("erro.carimbo.assinatura.invalida.parametro.verificacao.algoritmo", e, StatusVerificacaoEnum.INVALIDO);
		} catch (final NoSuchProviderException e) {
			this.registrarStatus("erro.carimbo.assinatura.invalida.parametro.verificacao.provider", e, StatusVerificacaoEnum.INVALIDO);
		} catch (final Exception e) {
			// Any other failure, such as a malformed signature value, is reported as a failure of
			// the signed attributes.
			this.registrarStatus("erro.carimbo.assinatura.invalida.atributos.assinados", e, StatusVerificacaoEnum.INVALIDO);
		}
	}

	private static String getNomeAlgoritmoAssinatura(final AlgoritmoAssinatura algoritmoAssinatura) {

		String algoritmoAssinaturaStr;

		// @formatter:off
		switch (algoritmoAssinatura) {
	        case SHA1_WITH_RSA_ENCRYPTION      :   algoritmoAssinaturaStr = "SHA1withRSA"      ;   break;
	        case SHA1_WITH_ECDSA_ENCRYPTION    :   algoritmoAssinaturaStr = "SHA1withECDSA"    ;   break;
	        case SHA224_WITH_RSA_ENCRYPTION    :   algoritmoAssinaturaStr = "SHA224withRSA"    ;   break;
	        case SHA224_WITH_ECDSA_ENCRYPTION  :   algoritmoAssinaturaStr = "SHA224withECDSA"  ;   break;
	        case SHA256_WITH_RSA_ENCRYPTION    :   algoritmoAssinaturaStr = "SHA256withRSA"    ;   break;
	        case SHA256_WITH_ECDSA_ENCRYPTION  :   algoritmoAssinaturaStr = "SHA256withECDSA"  ;   break;
	        case SHA384_WITH_RSA_ENCRYPTION    :   algoritmoAssinaturaStr = "SHA384withRSA"    ;   break;
	        case SHA384_WITH_ECDSA_ENCRYPTION  :   algoritmoAssinaturaStr = "SHA384withECDSA"  ;   break;
	        case SHA512_WITH_RSA_ENCRYPTION    :   algoritmoAssinaturaStr = "SHA512withRSA"    ;   break;
	        case SHA512_WITH_ECDSA_ENCRYPTION  :   algoritmoAssinaturaStr = "SHA512withECDSA"  ;   break;
	        // Null for algorithms outside this list, which makes the caller fall back to an RSA
	        // name.
	        default                            :   algoritmoAssinaturaStr = null                    ;   break;
		}
		// @formatter:on

		return algoritmoAssinaturaStr;
	}

	/**
	 * Método privado que verifica o hash de um carimbo de tempo com base no conteúdo da assinatura criptográfica.
	 *
	 * @param carimbo O carimbo de tempo a ser verificado
	 * @param streamAssinado Conteúdo associado à assinatura criptográfica do carimbo
	 */
	private void verificarHashStream(final Carimbo carimbo, final InputStream streamAssinado) {

		final byte[] hashCarimbo = carimbo.getTSTInfo().getHash();
		final byte[] hashStream = calcularHash(carimbo.getTSTInfo().getAlgoritmoHash(), streamAssinado, false);
		verificarIntegridadeBytesConteudo(hashCarimbo, hashStream);

	}

	/**
	 * Método privado que verifica a integridade do conteúdo associado à assinatura
	 * criptográfica de um carimbo de tempo com base em seu hash.
	 *
	 * @param hashCarimbo   O hash do carimbo de tempo
	 * @param conteudoAssinado O valor comparado com o hash do carimbo
	 */
	private void verificarIntegridadeBytesConteudo(final byte[] hashCarimbo, final byte[] conteudoAssinado) {

		// In the byte[] paths the caller's bytes are compared as they are with the hash in
		// TSTInfo, so conteudoAssinado must be the precomputed digest, not the original content.
		// Arrays.equals treats two null arrays as equal.
		if (!Arrays.equals(hashCarimbo, conteudoAssinado)) {
			this.registrarStatus("erro.carimbo.assinatura.invalida.nao.integra.conteudo.alterado", null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
		}

	}

	/**
	 * Método privado que atualiza a data de referência para uma data atual,
	 * relacionando-a ao status da verificação.
	 */
	private void atualizarDataReferencia() {

		// Overwrites any reference date with the current time. Used by the paths that do not
		// verify the chain.
		status.setDataReferenciaVerificacao(new Date());
		status.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.ATUAL);

	}

	private void atualizarStatusCadeia(final X509Certificado certificado) {

		// deduz o status de cadeia do carimbo a partir do certificado
		StatusCadeiaVerificacao statusCadeia;
		StatusCertificadoVerificacao statusCertificado;

		// A certificate holding an X509Certificate yields VALIDO with a note that the chain was
		// not verified. Otherwise both the chain and the certificate are INVALIDO.
		if (certificado != null && certificado.getX509Certificate() != null) {

			statusCadeia     = new StatusCadeiaVerificacao(StatusVerificacaoEnum.VALIDO);
			statusCadeia.getListaInfos().add(criarDescricao("info.cadeia.nao.verificada"));
			statusCertificado = new StatusCertificadoVerificacao(StatusVerificacaoEnum.VALIDO);
			statusCertificado.setCertificado(certificado);

		} else {

			statusCadeia     = new StatusCadeiaVerificacao(StatusVerificacaoEnum.INVALIDO);
			statusCertificado = new StatusCertificadoVerificacao(StatusVerificacaoEnum.INVALIDO);
			statusCadeia.getListaErros().add(criarDescricao("erro.cadeia.certificado.ausente"));
			statusCertificado.getListaErros().add(criarDescricao("erro.certificado.ausente"));

		}

		// This derived status is always dated now, with type ATUAL.
		statusCertificado.setDataReferenciaVerificacao(new Date());
		statusCertificado.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.ATUAL);
		statusCadeia.adicionarStatusCertificado(statusCertificado);
		status.setStatusCadeiaCarimbo(statusCadeia);

	}

	/**
	 * Método privado que registra o status de verificação de um carimbo de tempo
	 * formado por uma chave, uma exceção associada ao status e uma descrição
	 * formatada de acordo com a chave.
	 *
	 * @param chave   Chave que define o código do status e a descrição
	 * @param excecao Exceção associada ao status de verificação
	 * @param statusNovo  Tipo de status de verificação (Válido, Alerta, ou Inválido)
	 * @param params  Parâmetros para a formatação da mensagem de descrição
	 */
	private void registrarStatus(final String chave, final Exception excecao, final StatusVerificacaoEnum statusNovo, final Object... params) {

		if (statusNovo != null) {
			// setStatusVerificacao ignores a status lower than the current one, so an alert never
			// replaces a failed status. A null status (info) leaves it unchanged.
			status.setStatusVerificacao(statusNovo);
		}

		final ChaveDescricao chaveDescricao = criarDescricao(chave, params);

		if (statusNovo == null) {
			// Each key appears at most once per list. On a repeat, the new description is dropped
			// together with its exception and parameters.
			if (!status.getRetornoInfos().getListaDeChaves().contains(chave)) {
				status.getListaInfos().add(chaveDescricao);
			}
		} else if (statusNovo == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
			if (!status.getRetornoAlertas().getListaDeChaves().contains(chave)) {
				status.getListaAlertas().add(chaveDescricao);
			}
		} else {
			if (!status.getRetornoErros().getListaDeChaves().contains(chave)) {
				status.getListaErros().add(chaveDescricao);
			}
		}

		// Set after insertion on the same object stored in the list, so the exception still
		// reaches the caller when the key was new.
		chaveDescricao.setExcecao(excecao);

	}

	private void registrarStatusAbstract(final String chave, final StatusAbstract objetoStatus, final StatusVerificacaoEnum statusNovo, final Object... params) {

		if (statusNovo != null) {
			objetoStatus.setStatusVerificacao(statusNovo);
		}

		final ChaveDescricao chaveDescricao = criarDescricao(chave, params);

		if (statusNovo == null) {
			if (!objetoStatus.getRetornoInfos().getListaDeChaves().contains(chave)) {
				objetoStatus.getListaInfos().add(chaveDescricao);
			}
		} else if (statusNovo == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
			if (!objetoStatus.getRetornoAlertas().getListaDeChaves().contains(chave)) {
				objetoStatus.getListaAlertas().add(chaveDescricao);
			}
		} else {
			if (!objetoStatus.getRetornoErros().getListaDeChaves().contains(chave)) {
				objetoStatus.getListaErros().add(chaveDescricao);
			}
		}

		// Descriptions registered on nested status objects never carry an exception.
		chaveDescricao.setExcecao(null);
	}

	private static ChaveDescricao criarDescricao(final String chave, final Object... params) {

		// With no trailing arguments Java passes an empty array, so this branch is the usual one.
		// The other branch runs only when a null array is passed explicitly.
		if (params != null) {
			return new ChaveDescricao(chave, Mensagens.getInstance().getString(chave, params), params);
		} else {
			return new ChaveDescricao(chave, Mensagens.getInstance().getString(chave));
		}

	}

	/**
	 * Método privado que calcula o hash de um carimbo de tempo com base no
	 * conteúdo da assinatura criptográfica.
	 *
	 * @param algoritmo O algoritmo hash a ser utilizado na operação
	 * @param streamAssinado Conteúdo associado à assinatura criptográfica do carimbo
	 * @param encadeamento Indica se o hash é calculado para a verificação de encadeamento
	 * @return byte[] Hash calculado, ou null se o cálculo falhar
	 */
	private byte[] calcularHash(final AlgoritmoHash algoritmo, final InputStream streamAssinado, final boolean encadeamento) {

		Digest digest = null;

		if (algoritmo != null) {
			// @formatter:off
			switch (algoritmo) {
                case MD5       : digest = new MD5Digest()       ; break;
                case SHA1      : digest = new SHA1Digest()      ; break;
                case SHA224    : digest = new SHA224Digest()    ; break;
                case SHA256    : digest = new SHA256Digest()    ; break;
                case SHA384    : digest = new SHA384Digest()    ; break;
                case SHA512    : digest = new SHA512Digest()    ; break;
                case RIPEMD160 : digest = new RIPEMD160Digest() ; break;
                default        :                                 ; break;
            }
			// @formatter:on
		}

		if (digest == null) {
			// A null or unsupported algorithm yields an empty array rather than null. The later
			// comparison with the stamp hash then reports altered content instead of a calculation
			// error.
			return new byte[0];
		}

		byte[] hashCalculado = null;

		try {

			// A missing stream is rejected. An empty stream is hashed as empty input. The stream is
			// read to its end and is not closed here.
			if (streamAssinado != null) {

				final int bufferSize = 8192;
				final byte[] buffer = new byte[bufferSize];
				int nOfBytes = 0;
				while (-1 != (nOfBytes = streamAssinado.read(buffer))) {
					digest.update(buffer, 0, nOfBytes);
				}
				hashCalculado = new byte[digest.getDigestSize()];
				digest.doFinal(hashCalculado, 0);

			} else {
				throw new ExcecaoX509UtilCalcularHash("excecao.x509.util.calcular.hash.dados.indisponiveis");
			}

		} catch (final Exception e) {
			if (encadeamento)
				this.registrarStatus("erro.carimbo.encadeamento.calcular.hash", e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			else
				this.registrarStatus("erro.carimbo.calcular.hash.conteudo", e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
		}

		// Null when reading or digesting failed. The error has already been registered by that
		// point.
		return hashCalculado;

	}
	/**
	 * Same algorithm mapping as calcularHash. Returns null for a null or unsupported algorithm.
	 */
	private static Digest criarDigest(final AlgoritmoHash algoritmo) {

		Digest digest = null;

		if (algoritmo != null) {
			// @formatter:off
			switch (algoritmo) {
                case MD5       : digest = new MD5Digest()       ; break;
                case SHA1      : digest = new SHA1Digest()      ; break;
                case SHA224    : digest = new SHA224Digest()    ; break;
                case SHA256    : digest = new SHA256Digest()    ; break;
                case SHA384    : digest = new SHA384Digest()    ; break;
                case SHA512    : digest = new SHA512Digest()    ; break;
                case RIPEMD160 : digest = new RIPEMD160Digest() ; break;
                default        :                                 ; break;
            }
			// @formatter:on
		}

		return digest;
	}

	private String calcularHashHex(final AlgoritmoHash algoritmoHash, final InputStream streamAssinatura) {
		final byte[] hashBytes = calcularHash(algoritmoHash, streamAssinatura, true);
		// Uppercase hex with two characters per byte, so a 32-byte SHA256 digest gives 64
		// characters.
		return new String(Hex.encode(hashBytes)).toUpperCase();
	}

}
