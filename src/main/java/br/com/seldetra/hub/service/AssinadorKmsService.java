/*
 * Signs PDF documents in two passes with an external key service that returns PKCS#1 signature
 * values. Both public entry points follow the same steps. They load the signer's certificate from
 * the cache and decode it from Base64. Then they build the appearance configuration and a PDF
 * signing context. The signing framework produces byte blocks, which are hashed into a batch
 * request for kmsService.gerarPKCS1. The returned values go back into the same context, and the
 * framework finalizes the documents. The single-document path returns raw bytes; the batch path
 * wraps every signed stream in a result DTO.
 */
package br.com.seldetra.hub.service;

import br.com.seldetra.hub.cache.CacheComponent;
import br.com.seldetra.hub.exception.KMSCompartimentoException;
import br.com.seldetra.hub.model.AssinaturaKMS;
import br.com.seldetra.hub.model.AssinaturaKMSDTO;
import br.com.seldetra.hub.model.CertificadoKMS;
import br.com.seldetra.hub.model.ChaveUsuario;
import br.com.seldetra.hub.model.ConfiguracaoImagemDTO;
import br.com.seldetra.hub.model.ConfiguracaoTextoDTO;
import br.com.seldetra.hub.model.Hash;
import br.com.seldetra.hub.model.LoteRequisicaoKMS;
import br.com.seldetra.hub.model.LoteRetornoKMS;
import br.com.seldetra.hub.model.ResultadoOperacaoAssinaturaDTO;
import br.com.seldetra.hub.model.TipoCredencialKMS;
import br.com.seldetra.hub.service.component.ConfiguracaoDocumentoComponent;
import br.com.seldetra.hub.service.component.ContextoComponent;
import br.com.seldetra.hub.util.EncoderUtil;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.pdf.assinatura.ContextoAssinaturaPDF;
import br.com.seldetra.signer.pdf.assinatura.framework.AssinadorFramework;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.signer.pdf.util.ConfiguracaoDocumento;
import br.com.seldetra.ts.excecoes.ExcecaoTS;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no per-request state beyond its injected collaborators; every call creates its own
 * context, request batch and AssinadorFramework instances.
 */
@Service
public class AssinadorKmsService {

	private static Logger LOGGER = LoggerFactory.getLogger(AssinadorKmsService.class);

	private final KMSService kmsService;
	private final ContextoComponent contextoComponent;
	private final ConfiguracaoDocumentoComponent configuracaoDocumentoComponent;
	private final PDDEService pddeService;
	/**
	 * Source of the CertificadoKMS record, looked up by signer identifier, cloud token and request
	 * uuid; its uuidChave selects the key used by the key service.
	 */
	private final CacheComponent cache;

	@Autowired
	public AssinadorKmsService(final KMSService kmsService, final ContextoComponent contextoComponent,
			final ConfiguracaoDocumentoComponent configuracaoDocumentoComponent, PDDEService pddeService,
			CacheComponent cache) {
		this.kmsService = kmsService;
		this.contextoComponent = contextoComponent;
		this.configuracaoDocumentoComponent = configuracaoDocumentoComponent;
		this.pddeService = pddeService;
		this.cache = cache;
	}

	/**
	 * Wraps the one document in a single-element list so it can use the same list-based context
	 * and finalize path as the batch method. It returns only the first signed stream, read fully
	 * into memory, so an empty result list would raise IndexOutOfBoundsException.
	 */
	public byte[] assinarKMS(final String kmsCredencial, final String kmsCredencialTipo, final String tokenCloud,
			final InputStream documento, final InputStream imagem, final AssinaturaKMSDTO assinaturaKMSDTO,
			final ConfiguracaoImagemDTO configuracaoImagem, final ConfiguracaoTextoDTO configuracaoTexto)
					throws IOException, ExcecaoPDF, ExcecaoX509UtilCalcularHash, ExcecaoTS, ExcecaoCertificado {

		LOGGER.info("Requisição com os parâmetros: [" + assinaturaKMSDTO.toString() + "]");

		long inicio = System.currentTimeMillis();

		// The enum resolved from the credential type string is only used for its getTipo value,
		// passed to gerarPKCS1.
		final TipoCredencialKMS kmsCredencialTipoEnum = TipoCredencialKMS.getFormato(kmsCredencialTipo);

		final List<InputStream> documentos = new ArrayList<>();
		documentos.add(documento);

		final CertificadoKMS certificadoKMS = cache.getCertificadoKMS(assinaturaKMSDTO.getSignatario(), tokenCloud,
				assinaturaKMSDTO.getUuid());
		// The cached record keeps the certificate Base64-encoded; the decoded bytes feed both the
		// visual appearance and the signing context.
		final byte[] certEncoded = Base64.decode(certificadoKMS.getEncoded());

		final ConfiguracaoDocumento configuracaoDocumento = configuracaoDocumentoComponent
				.configurarDocumentoPDF(imagem, configuracaoImagem, configuracaoTexto, certEncoded);

		// This context object is filled with signature blocks later in finalizarAssinaturaKMS, so
		// the same instance must reach both the initialize and finalize steps.
		final ContextoAssinaturaPDF contexto = contextoComponent.configurarContextoPDF(certEncoded, documentos,
				configuracaoDocumento, assinaturaKMSDTO.getPerfil(), assinaturaKMSDTO.getAlgoritmoHash());
		LOGGER.info("Certificado digital do signatário: " + getInformacoesSignatario(contexto.getCertificado()));

		final LoteRequisicaoKMS lote = new LoteRequisicaoKMS();

		// The flag is sent as the string "true", not a boolean, and the description embeds the
		// signer identifier.
		lote.setCodificarAlgoritmo("true");
		lote.setAplicacao("Aplicacao Exemplo");
		lote.setDescricao("Assinatura em 2 passos. Identificador da chave: " + assinaturaKMSDTO.getSignatario());

		// Returns the same lote instance passed in, now holding one Hash entry with a value per
		// initialization block.
		final LoteRequisicaoKMS loteRequisicao = inicializarAssinaturaKMS(certEncoded, contexto, lote);

		final LoteRetornoKMS loteRetorno = kmsService.gerarPKCS1(kmsCredencial, kmsCredencialTipoEnum.getTipo(),
				tokenCloud, certificadoKMS.getUuidChave(), loteRequisicao);

		final List<InputStream> documentosAssinados = finalizarAssinaturaKMS(contexto, loteRetorno);

		long fim = System.currentTimeMillis();

		// Converting milliseconds to milliseconds leaves the value unchanged, so this logs fim
		// minus inicio directly; for example 1000 and 1250 give 250ms.
		LOGGER.debug("Tempo de geração assinatura KMS: "
				+ TimeUnit.MILLISECONDS.convert((fim - inicio), TimeUnit.MILLISECONDS) + "ms");
		return IOUtils.toByteArray(documentosAssinados.get(0));
	}

	/**
	 * Signs every stream in the caller's list in one key-service round trip. Unlike assinarKMS, it
	 * does not log the signer's certificate details, and it returns all signed streams through
	 * contextoComponent instead of raw bytes.
	 */
	public ResultadoOperacaoAssinaturaDTO assinarLoteKMS(final String kmsCredencial, final String kmsCredencialTipo,
			final String tokenCloud, final List<InputStream> documentos, final InputStream imagem,
			final AssinaturaKMSDTO assinaturaKMSDTO, final ConfiguracaoImagemDTO configuracaoImagem,
			final ConfiguracaoTextoDTO configuracaoTexto) throws ExcecaoPDF, ExcecaoX509UtilCalcularHash, ExcecaoTS,
					ExcecaoCertificado, IOException {

		LOGGER.info("Requisição com os parâmetros: [" + assinaturaKMSDTO.toString() + "]");

		long inicio = System.currentTimeMillis();

		final TipoCredencialKMS kmsCredencialTipoEnum = TipoCredencialKMS.getFormato(kmsCredencialTipo);

		final CertificadoKMS certificadoKMS = cache.getCertificadoKMS(assinaturaKMSDTO.getSignatario(), tokenCloud,
				assinaturaKMSDTO.getUuid());
		final byte[] certEncoded = Base64.decode(certificadoKMS.getEncoded());

		final ConfiguracaoDocumento configuracaoDocumento = configuracaoDocumentoComponent
				.configurarDocumentoPDF(imagem, configuracaoImagem, configuracaoTexto, certEncoded);

		final ContextoAssinaturaPDF contexto = contextoComponent.configurarContextoPDF(certEncoded, documentos,
				configuracaoDocumento, assinaturaKMSDTO.getPerfil(), assinaturaKMSDTO.getAlgoritmoHash());

		final LoteRequisicaoKMS lote = new LoteRequisicaoKMS();

		lote.setCodificarAlgoritmo("true");
		lote.setAplicacao("Aplicacao Exemplo");
		lote.setDescricao("Assinatura em 2 passos. Identificador da chave: " + assinaturaKMSDTO.getSignatario());

		final LoteRequisicaoKMS loteRequisicao = inicializarAssinaturaKMS(certEncoded, contexto, lote);

		final LoteRetornoKMS loteRetorno = kmsService.gerarPKCS1(kmsCredencial, kmsCredencialTipoEnum.getTipo(),
				tokenCloud, certificadoKMS.getUuidChave(), loteRequisicao);

		final ResultadoOperacaoAssinaturaDTO resultadoOperacaoAssinaturaDTO = finalizarAssinaturaLoteKMS(contexto,
				loteRetorno);

		long fim = System.currentTimeMillis();

		LOGGER.debug("Tempo de geração assinatura KMS Lote: "
				+ TimeUnit.MILLISECONDS.convert((fim - inicio), TimeUnit.MILLISECONDS) + "ms");
		return resultadoOperacaoAssinaturaDTO;
	}

	/**
	 * Initializes the signature through the framework, which yields the byte blocks to be signed.
	 * It hashes each block with the algorithm named by the context. The Base64 hashes are added to
	 * a single Hash entry in the same order as the blocks. AlgoritmoHash.valueOf throws
	 * IllegalArgumentException if the context's algorithm string is not an exact constant name.
	 */
	private LoteRequisicaoKMS inicializarAssinaturaKMS(final byte[] certEncoded, final ContextoAssinaturaPDF contexto,
			final LoteRequisicaoKMS lote) throws ExcecaoPDF, ExcecaoX509UtilCalcularHash {

		final AssinadorFramework assinador = new AssinadorFramework();
		final List<byte[]> retornoInicializacao = assinador.inicializarAssinatura(contexto);
		final AlgoritmoHash algoritmoHash = AlgoritmoHash.valueOf(contexto.getAlgoritmoHashString());
		final Hash hash = new Hash();
		hash.setAlgoritmo(algoritmoHash.name());
		for (final byte[] md : retornoInicializacao) {
			// Base64 output is plain ASCII, so building the String with the platform default
			// charset keeps the text intact.
			final String hashBase64 = new String(Base64.encode(X509Util.calcularHash(algoritmoHash, md)));
			hash.getValores().add(hashBase64);
		}
		lote.getHashes().add(hash);
		return lote;
	}

	/**
	 * Flattens every value of every returned AssinaturaKMS into one list, in the order the key
	 * service returned them. It sets that list as the context's signature blocks and then has the
	 * framework finalize the documents.
	 */
	private List<InputStream> finalizarAssinaturaKMS(final ContextoAssinaturaPDF contexto,
			final LoteRetornoKMS loteRetorno) throws ExcecaoTS, ExcecaoPDF {

		final List<byte[]> cifrados = new ArrayList<>();

		for (final AssinaturaKMS hashCifrado : loteRetorno.getAssinaturas()) {
			for (final String valor : hashCifrado.getValores()) {
				// Each value arrives Base64-encoded and is decoded to raw bytes before being
				// handed to the framework.
				cifrados.add(EncoderUtil.decodificarBase64(valor));
			}
		}

		contexto.setBlocosDeAssinaturas(cifrados);

		AssinadorFramework assinador = null;
		final Perfil perfil = contexto.getPerfilPolitica();
		final List<InputStream> retornoAssinatura;
		// These six profiles get a framework built with a ContextoAssinador carrying the timestamp
		// authorities from pddeService, fetched on each call. Every other profile uses the
		// no-argument framework.
		if (perfil == Perfil.COMPLETA || perfil == Perfil.CARIMBO || perfil == Perfil.ADRT || perfil == Perfil.ADRV
				|| perfil == Perfil.ADRC || perfil == Perfil.ADRA) {
			final ContextoAssinador c = new ContextoAssinador();
			c.setCarimbadoras(this.pddeService.obtemCarimbadoras());
			assinador = new AssinadorFramework(c);
			retornoAssinatura = assinador.finalizarAssinatura(contexto);
		} else {
			assinador = new AssinadorFramework();
			retornoAssinatura = assinador.finalizarAssinatura(contexto);
		}

		return retornoAssinatura;
	}

	/**
	 * Same decode-and-finalize sequence as finalizarAssinaturaKMS, but passes all signed streams
	 * to contextoComponent with null as the second argument to build the result DTO.
	 */
	private ResultadoOperacaoAssinaturaDTO finalizarAssinaturaLoteKMS(final ContextoAssinaturaPDF contexto,
			final LoteRetornoKMS loteRetorno)
					throws ExcecaoTS, ExcecaoPDF, IOException, ExcecaoX509UtilCalcularHash {

		final List<byte[]> cifrados = new ArrayList<>();

		for (final AssinaturaKMS hashCifrado : loteRetorno.getAssinaturas()) {
			for (final String valor : hashCifrado.getValores()) {
				cifrados.add(EncoderUtil.decodificarBase64(valor));
			}
		}

		contexto.setBlocosDeAssinaturas(cifrados);

		AssinadorFramework assinador = null;
		final Perfil perfil = contexto.getPerfilPolitica();
		final List<InputStream> retornoAssinatura;
		if (perfil == Perfil.COMPLETA || perfil == Perfil.CARIMBO || perfil == Perfil.ADRT || perfil == Perfil.ADRV
				|| perfil == Perfil.ADRC || perfil == Perfil.ADRA) {
			final ContextoAssinador c = new ContextoAssinador();
			c.setCarimbadoras(this.pddeService.obtemCarimbadoras());
			assinador = new AssinadorFramework(c);
			retornoAssinatura = assinador.finalizarAssinatura(contexto);
		} else {
			assinador = new AssinadorFramework();
			retornoAssinatura = assinador.finalizarAssinatura(contexto);
		}

		return contextoComponent.getResultadoOperacaoAssinaturaDTO(retornoAssinatura, null);
	}

	/**
	 * Rejects a missing key record with a KMSCompartimentoException whose message key receives the
	 * signer identifier. A record without a certificate gets a separate message key with no
	 * arguments.
	 */
	private void validarChave(final AssinaturaKMSDTO request, final ChaveUsuario chaveUsuario) {

		if (chaveUsuario == null) {
			throw new KMSCompartimentoException("excecao.hub.kms.chave", request.getSignatario());
		}

		if (chaveUsuario.getCertificado() == null) {
			throw new KMSCompartimentoException("excecao.hub.kms.certificado");
		}
	}

	/**
	 * Builds a multi-line summary for the log. Each field starts with a newline, so the text
	 * begins on a fresh line after the log prefix. The validity dates are appended through
	 * StringBuilder.append(Object), so their toString output appears as is.
	 */
	private String getInformacoesSignatario(final X509Certificado x509Certificado) {
		final StringBuilder texto = new StringBuilder();
		texto.append("\nTitular: " + x509Certificado.getAssuntoCNFormatado());
		texto.append("\nEmissor: " + x509Certificado.getEmissorCN());
		texto.append("\nValido de: ");
		texto.append(x509Certificado.getDataInicio());
		texto.append(" ate ");
		texto.append(x509Certificado.getDataTermino());
		return texto.toString();
	}

}
