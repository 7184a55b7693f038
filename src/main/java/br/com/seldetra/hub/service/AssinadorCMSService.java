/*
 * Produces CMS or CAdES signatures, either in one call with a PKCS#12 keystore taken from the
 * cache, or in two steps. In the two-step flow the signed attributes are prepared here, a remote
 * key service or the caller returns raw PKCS#1 values, and the CMS structure is then completed.
 * Every path builds a ContextoAssinaturaCMS that fixes the profile, hash algorithm, optional
 * policy and attached or detached mode, then hands it to the signer library. Profiles that need
 * timestamps take their timestamp authorities from pddeService, and batches above 100 items are
 * finalized by pddeService. Results are encoded in the same Base64 or hex form the request used.
 */
package br.com.seldetra.hub.service;

import br.com.seldetra.hub.cache.CacheComponent;
import br.com.seldetra.hub.enums.AssinaturaAvancadaEnum;
import br.com.seldetra.hub.enums.FormatoAssinaturaEnum;
import br.com.seldetra.hub.enums.FormatoDadosEnum;
import br.com.seldetra.hub.enums.TipoOperacao;
import br.com.seldetra.hub.exception.HubException;
import br.com.seldetra.hub.exception.PerfilAssinaturaInvalidoException;
import br.com.seldetra.hub.model.AssinaturaFinalizada;
import br.com.seldetra.hub.model.AssinaturaInicializada;
import br.com.seldetra.hub.model.AssinaturaKMS;
import br.com.seldetra.hub.model.AssinaturaPkcs1;
import br.com.seldetra.hub.model.CertificadoKMS;
import br.com.seldetra.hub.model.CertificadoPkcs12;
import br.com.seldetra.hub.model.Hash;
import br.com.seldetra.hub.model.LoteRequisicaoKMS;
import br.com.seldetra.hub.model.LoteRetornoKMS;
import br.com.seldetra.hub.model.PoliticaAssinatura;
import br.com.seldetra.hub.model.TipoCredencialKMS;
import br.com.seldetra.hub.request.AssinaturaHashKMSRequest;
import br.com.seldetra.hub.request.AssinaturaHashPkcs12Request;
import br.com.seldetra.hub.request.FinalizarAssinaturaPkcs1Request;
import br.com.seldetra.hub.request.InicializarAssinaturaPkcs1Request;
import br.com.seldetra.hub.response.AssinaturaHashResponse;
import br.com.seldetra.hub.response.FinalizarAssinaturaPkcs1Response;
import br.com.seldetra.hub.response.InicializarAssinaturaPkcs1Response;
import br.com.seldetra.hub.util.EncoderUtil;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.cades.politica.PoliticaAssinaturaCAdES;
import br.com.seldetra.signer.cms.assinatura.Assinador;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.framework.AssinadorFramework;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.ts.base.Carimbador;
import br.com.seldetra.ts.excecoes.ExcecaoTS;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509CertificadoICPBrasil;
import br.com.seldetra.x509.excecoes.ExcecaoX509;
import br.com.seldetra.x509.repositorios.api.RepositorioArquivo;
import br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.EnumUtils;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service whose instance fields are final references set once by the constructor,
 * so concurrent requests share only the injected collaborators.
 */
@Service
public class AssinadorCMSService {

	private static Logger LOGGER = LoggerFactory.getLogger(AssinadorCMSService.class);

	/**
	 * Remote key service that turns a batch of digests into PKCS#1 signature values in the KMS
	 * flows.
	 */
	private final KMSService kmsService;

	/**
	 * Source of KMS certificates, PKCS#12 files and encoded signature policies, looked up by
	 * signer, token, identifier or profile name.
	 */
	private final CacheComponent cache;

	/**
	 * Supplies the set of timestamp authorities and finalizes batches of more than 100 items.
	 */
	private final PDDEService pddeService;

	/**
	 * Maps the profile text of a finalization request to a Perfil.
	 */
	private final GerenciadorPoliticasService politicasService;

	/**
	 * Constructor injection keeps the collaborators final; none of them is checked for null here.
	 */
	@Autowired
	public AssinadorCMSService(KMSService kmsService, CacheComponent cache, PDDEService pddeService, GerenciadorPoliticasService politicasService) {
		this.kmsService = kmsService;
		this.cache = cache;
		this.pddeService = pddeService;
		this.politicasService = politicasService;
	}

	/**
	 * Signs a batch of hashes or contents with a key held by the remote key service. It decodes
	 * the inputs using formatoDados, loads the certificate cached under cpf, tokenCloud and uuid,
	 * and builds the context. It then digests the signed attributes, sends them in one batch to
	 * kmsService, and finalizes the CMS structures with the returned values. The response carries
	 * one encoded signature per finalized stream plus the signer's CN.
	 */
	public AssinaturaHashResponse assinarHashKMS(String cpf, String kmsCredencial, String kmsCredencialTipo, String tokenCloud, AssinaturaHashKMSRequest request) throws ExcecaoTS, ExcecaoX509, ExcecaoSigner, IOException,
			InterruptedException, ExecutionException, TimeoutException {

		LOGGER.info("Requisição com os parâmetros: [" + request.toString() + "]");

		long inicio = System.currentTimeMillis();

		TipoCredencialKMS kmsCredencialTipoEnum = TipoCredencialKMS.getFormato(kmsCredencialTipo);

		FormatoDadosEnum formatoDados = FormatoDadosEnum.getFormato(request.getFormatoDados());
		FormatoAssinaturaEnum formatoAssinaturaEnum = FormatoAssinaturaEnum.getFormato(request.getFormatoAssinatura());

		List<byte[]> conteudosDecode = EncoderUtil.decodificar(request.getHashes(), formatoDados);

		CertificadoKMS certificadoKMS = cache.getCertificadoKMS(cpf, tokenCloud, request.getUuid());

		// The cached certificate is kept as Base64 text; any decoding failure is reported as a 400
		// error instead of propagating the library exception.
		byte[] certEncoded = null;
		try {
			certEncoded = Base64.decode(certificadoKMS.getEncoded());
		} catch (Exception e) {
			throw new HubException("excecao.hub.decodicar.certificado", HttpStatus.BAD_REQUEST);
		}

		// Profile, hash algorithm and operation type are validated inside configurarContexto, so a
		// bad value fails here, before anything is sent to the key service.
		ContextoAssinaturaCMS contexto = configurarContexto(certEncoded, conteudosDecode, formatoAssinaturaEnum, request.getPerfil(), request.getAlgoritmoHash(), request.getTipoOperacao());
		LOGGER.info("Certificado digital do signatário: " + getInformacoesSignatario(contexto.getCertificado()));

		// Batch metadata for the key service; the description embeds the request's signer
		// identifier, and the encode flag is sent as the text "true".
		LoteRequisicaoKMS lote = new LoteRequisicaoKMS();
		lote.setCodificarAlgoritmo("true");
		lote.setAplicacao("BRy HUB-SDK");
		lote.setDescricao("Assinatura em 2 passos. Identificador da chave: " + request.getSignatario());
		// Adds to the batch a single Hash entry holding one Base64 digest per byte array returned
		// by the library's initialization step.
		LoteRequisicaoKMS loteRequisicao = inicializarAssinaturaKMS(contexto, lote);

		LoteRetornoKMS loteRetorno = kmsService.gerarPKCS1(kmsCredencial, kmsCredencialTipoEnum.getTipo(), tokenCloud, certificadoKMS.getUuidChave(), loteRequisicao);
		// The values of every returned signature entry are flattened, in the order the key service
		// lists them, into one list of decoded PKCS#1 blocks for finalization.
		List<byte[]> cifrados = new ArrayList<>();
		for (AssinaturaKMS assinatura : loteRetorno.getAssinaturas())
			for (String valor : assinatura.getValores()) {
				cifrados.add(EncoderUtil.decodificarBase64(valor));
			}

		List<InputStream> assinaturas = finalizarAssinatura(contexto, cifrados);

		// If formatoDados is neither BASE64 nor HEXA, the list stays empty and the response
		// carries no signatures; encoding failures are wrapped in a HubException.
		List<String> assinaturasEncode = new ArrayList<>();
		try {
			if (formatoDados.equals(FormatoDadosEnum.BASE64)) {
				assinaturasEncode = EncoderUtil.codificarInputStreamBase64(assinaturas);
			} else if (formatoDados.equals(FormatoDadosEnum.HEXA)) {
				assinaturasEncode = EncoderUtil.codificarInputStreamHex(assinaturas);
			}
		} catch (Exception e) {
			throw new HubException("excecao.hub.cms.codificar.assinatura", e);
		}

		// The CN is read from the same decoded certificate bytes the context was built from.
		X509CertificadoICPBrasil certificadoICP = new X509CertificadoICPBrasil(new X509Certificado(certEncoded));
		AssinaturaHashResponse response = new AssinaturaHashResponse();
		response.setAssinaturas(assinaturasEncode);
		response.setCnSignatario(certificadoICP.getAssuntoCN());

		long fim = System.currentTimeMillis();
		// Converting milliseconds to milliseconds leaves the value unchanged, so the elapsed time
		// is logged in ms.
		LOGGER.debug("Tempo de geração assinatura Hash KMS: " + TimeUnit.MILLISECONDS.convert(fim - inicio, TimeUnit.MILLISECONDS) + "ms");

		return response;
	}

	/**
	 * Signs in one step with a PKCS#12 file cached under the request's signer identifier and
	 * unlocked with a Base64-encoded password. Inputs are decoded per formatoDados, and the
	 * library signs with the keystore's key. The results are encoded back in the same format.
	 */
	public AssinaturaHashResponse assinarHashPkcs12(AssinaturaHashPkcs12Request request, String senhaBase64) throws ExcecaoX509, ExcecaoSigner, IOException, ExcecaoTS {
		LOGGER.info("Requisição com parâmetros: [" + request.toString() + "]");

		long inicio = System.currentTimeMillis();

		FormatoDadosEnum formatoDados = FormatoDadosEnum.getFormato(request.getFormatoDados());
		FormatoAssinaturaEnum formatoAssinaturaEnum = FormatoAssinaturaEnum.getFormato(request.getFormatoAssinatura());

		List<byte[]> conteudosDecode = EncoderUtil.decodificar(request.getHashes(), formatoDados);

		// A password that is not valid Base64 becomes a 400 error; the decoded bytes are turned
		// into text with the platform default charset.
		byte[] senhaBytes = null;
		try {
			senhaBytes = Base64.decode(senhaBase64);
		} catch (Exception e) {
			throw new HubException("excecao.hub.decodificar.senha", HttpStatus.BAD_REQUEST);
		}
		String senha = new String(senhaBytes);

		CertificadoPkcs12 certificadoPkcs12 = cache.getCertificadoPkcs12(request.getSignatario());

		// Opening the repository with the password unlocks the keystore; the first certificate it
		// lists is taken as the signer, and an empty list throws IndexOutOfBoundsException.
		RepositorioArquivo repositorioArquivo = new RepositorioArquivo(TipoRepositorioArquivo.PKCS12, new ByteArrayInputStream(certificadoPkcs12.getEncoded()), senha);
		X509Certificado x509Certificado = repositorioArquivo.getTodosCertificados().get(0);

		LOGGER.info("Certificado digital do signatário: " + getInformacoesSignatario(x509Certificado));

		// The context is built from the certificate's encoding and then given the repository's own
		// certificate object.
		ContextoAssinaturaCMS contexto = configurarContexto(x509Certificado.getEncoded(), conteudosDecode, formatoAssinaturaEnum, request.getPerfil(), request.getAlgoritmoHash(), request.getTipoOperacao());
		contexto.setCertificado(x509Certificado);

		Assinador assinador = null;
		ContextoAssinador contextoAssinador = new ContextoAssinador();
		contextoAssinador.setRepositorio(repositorioArquivo);
		List<InputStream> assinaturas = null;

		// Only ADRT and CARIMBO receive timestamp authorities on this path; every other profile,
		// COMPLETA included, is signed with the keystore alone.
		if (contexto.getPerfilPolitica() == Perfil.ADRT || contexto.getPerfilPolitica() == Perfil.CARIMBO) {
			Set<Carimbador> carimbadors = pddeService.obtemCarimbadoras();
			contextoAssinador.setCarimbadoras(carimbadors);
			assinador = new Assinador(contextoAssinador);
			assinaturas = assinador.assinar(contexto);
		} else {
			assinador = new Assinador(contextoAssinador);
			assinaturas = assinador.assinar(contexto);
		}

		List<String> assinaturasEncode = new ArrayList<>();

		// Unlike the KMS path, encoding errors here propagate as thrown, without being wrapped.
		if (formatoDados.equals(FormatoDadosEnum.BASE64)) {
			assinaturasEncode = EncoderUtil.codificarInputStreamBase64(assinaturas);
		} else if (formatoDados.equals(FormatoDadosEnum.HEXA)) {
			assinaturasEncode = EncoderUtil.codificarInputStreamHex(assinaturas);
		}

		// The CN comes from the keystore's first certificate again, the same one used to sign.
		X509CertificadoICPBrasil certificadoICP = new X509CertificadoICPBrasil(repositorioArquivo.getTodosCertificados().get(0));
		AssinaturaHashResponse response = new AssinaturaHashResponse();
		response.setAssinaturas(assinaturasEncode);
		response.setCnSignatario(certificadoICP.getAssuntoCN());

		long fim = System.currentTimeMillis();
		LOGGER.debug("Tempo de geração assinatura PKCS12: " + TimeUnit.MILLISECONDS.convert(fim - inicio, TimeUnit.MILLISECONDS) + "ms");

		return response;
	}

	/**
	 * Signs one whole document with a KMS key, always in ATTACHED mode so the content is embedded.
	 * It follows the same initialize, remote sign and finalize sequence as assinarHashKMS. It
	 * returns the raw bytes of the single resulting signature rather than encoded text.
	 */
	public byte[] assinarKMS(String cpf, String kmsCredencial, String kmsCredencialTipo, String tokenCloud, String perfil, String algoritmoHash, byte[] documento, String tipoOperacao, String uuid) throws ExcecaoX509,
			ExcecaoSigner, IOException, InterruptedException, ExecutionException, TimeoutException, ExcecaoTS {
		LOGGER.info("Requisição com os parâmetros= [CPF=" + cpf + ",perfil=" + perfil + ",algoritmoHash=" + algoritmoHash + ",tipoOperacao=" + tipoOperacao + "]");

		long inicio = System.currentTimeMillis();

		TipoCredencialKMS kmsCredencialTipoEnum = TipoCredencialKMS.getFormato(kmsCredencialTipo);

		CertificadoKMS certificadoKMS = cache.getCertificadoKMS(cpf, tokenCloud, uuid);

		List<byte[]> conteudos = new ArrayList<>();
		conteudos.add(documento);

		byte[] certEncoded = null;
		try {
			certEncoded = Base64.decode(certificadoKMS.getEncoded());
		} catch (Exception e) {
			throw new HubException("excecao.hub.decodicar.certificado", HttpStatus.BAD_REQUEST);
		}

		ContextoAssinaturaCMS contexto = configurarContexto(certEncoded, conteudos, FormatoAssinaturaEnum.ATTACHED, perfil, algoritmoHash, tipoOperacao);

		LOGGER.info("Certificado digital do signatário: " + getInformacoesSignatario(contexto.getCertificado()));

		LoteRequisicaoKMS lote = new LoteRequisicaoKMS();
		lote.setCodificarAlgoritmo("true");
		lote.setAplicacao("BRy HUB-SDK");
		// Here the batch description uses the cpf as the key identifier.
		lote.setDescricao("Assinatura em 2 passos. Identificador da chave: " + cpf);
		LoteRequisicaoKMS loteRequisicao = inicializarAssinaturaKMS(contexto, lote);

		LoteRetornoKMS loteRetorno = kmsService.gerarPKCS1(kmsCredencial, kmsCredencialTipoEnum.getTipo(), tokenCloud, certificadoKMS.getUuidChave(), loteRequisicao);

		List<byte[]> cifrados = new ArrayList<>();
		for (AssinaturaKMS assinatura : loteRetorno.getAssinaturas())
			for (String valor : assinatura.getValores()) {
				cifrados.add(EncoderUtil.decodificarBase64(valor));
			}

		List<InputStream> assinaturas = finalizarAssinatura(contexto, cifrados);

		// Only the first stream is read, since the content list holds exactly one document.
		byte[] assinatura = IOUtils.toByteArray(assinaturas.get(0));

		long fim = System.currentTimeMillis();
		LOGGER.debug("Tempo de geração assinatura KMS: " + TimeUnit.MILLISECONDS.convert(fim - inicio, TimeUnit.MILLISECONDS) + "ms");

		return assinatura;
	}

	/**
	 * Builds the signing context for the one-step and initialization flows. The profile text is
	 * parsed into a Perfil. Profiles listed in AssinaturaAvancadaEnum get a CAdES context with a
	 * cached policy; others get a plain CMS context. Finally the operation type is set on the
	 * context.
	 */
	private ContextoAssinaturaCMS configurarContexto(byte[] certificadoEncoded, List<byte[]> conteudos, FormatoAssinaturaEnum formatoAssinatura, String perfil, String algoritmoHash, String tipoOperacao)
			throws ExcecaoX509, ExcecaoSigner, IOException {

		Perfil perfilAssinatura;

		try {
			if (perfil.equalsIgnoreCase("basica") || perfil.equalsIgnoreCase("carimbo") || perfil.equalsIgnoreCase("completa")) {
				perfilAssinatura = Perfil.valueOf(perfil.toUpperCase());
			} else {
				// Any profile other than "basica", "carimbo" or "completa" is reduced to its first four
				// characters, uppercased, before being mapped to Perfil. For example, "adrt-v2"
				// becomes ADRT. A value shorter than four characters or a null value throws inside
				// the try and is reported as an invalid profile.
				perfilAssinatura = Perfil.valueOf(perfil.substring(0, 4).toUpperCase());
			}

		} catch (Exception e) {
			throw new PerfilAssinaturaInvalidoException("excecao.hub.assinatura.perfil");
		}

		ContextoAssinaturaCMS contexto;
		// The CAdES branch receives the raw profile text as the policy key, so "adrt-v2" maps to
		// profile ADRT but looks up the policy cached as "adrt-v2".
		if (EnumUtils.isValidEnum(AssinaturaAvancadaEnum.class, perfilAssinatura.toString())) {
			contexto = configurarContextoCAdES(certificadoEncoded, conteudos, formatoAssinatura, perfilAssinatura, algoritmoHash, perfil);
		} else {
			contexto = configurarContextoCMS(certificadoEncoded, conteudos, formatoAssinatura, perfilAssinatura, algoritmoHash);
		}

		// The operation type is carried across by position: the hub enum's ordinal indexes the
		// signer library's TipoOperacao values, so the third hub constant becomes the third
		// library constant. Both enums must keep their constants in the same order, and an ordinal
		// past the library's range throws an uncaught ArrayIndexOutOfBoundsException.
		int ordinal = 0;
		try {
			ordinal = TipoOperacao.valueOf(tipoOperacao).ordinal();
		} catch (Exception e) {
			throw new HubException("excecao.hub.cms.tipo.operacao", HttpStatus.BAD_REQUEST);
		}

		// The name lookup above is case-sensitive. A null tipoOperacao is mapped to the same 400
		// error.
		contexto.setTipoOperacao(br.com.seldetra.signer.base.enums.TipoOperacao.values()[ordinal]);
		return contexto;

	}

	/**
	 * Rebuilds a context for the second step when the caller computed the PKCS#1 values. It reads
	 * the profile through politicasService and loads the policy for PBAD profiles from the cache
	 * under the Perfil name. It decodes the certificate and loads each returned digest and
	 * signature block into the context.
	 */
	private ContextoAssinaturaCMS configurarContextoFinalizacao(FinalizarAssinaturaPkcs1Request request) throws ExcecaoX509, IOException, ExcecaoPoliticaAssinatura {

		Perfil perfil = politicasService.obterPerfilAssinatura(request.getPerfil());
		PoliticaAssinatura politicaAssinatura = null;
		if (perfil.isPBAD()) {
			politicaAssinatura = cache.getPolitica(perfil.toString());
		}

		byte[] certificado;
		// Only "Hexadecimal", in any case, selects hex decoding; every other value, including an
		// unknown one, is decoded as Base64.
		if (request.getFormatoDadosEntrada().equalsIgnoreCase("Hexadecimal")) {
			certificado = EncoderUtil.decodificarHexa(request.getCertificado());
		} else {
			certificado = EncoderUtil.decodificarBase64(request.getCertificado());
		}


		FormatoAssinaturaEnum formato = FormatoAssinaturaEnum.getFormato(request.getFormatoAssinatura());

		ContextoAssinaturaCMS contexto = new ContextoAssinaturaCMS(new X509Certificado(certificado), perfil);

		// This branch reads politicaAssinatura, which is set only when perfil.isPBAD(), so every
		// profile in AssinaturaAvancadaEnum is expected to be PBAD as well.
		if (EnumUtils.isValidEnum(AssinaturaAvancadaEnum.class, perfil.toString())) {
			byte[] politica = politicaAssinatura.getEncoded();

			PoliticaAssinaturaCAdES politicaCades = new PoliticaAssinaturaCAdES(politica);
			politicaCades.setUrlPolitica(politicaAssinatura.getUrl());

			contexto.setPoliticaAssinatura(politicaCades);
		}

		AlgoritmoHash algoritmoHashEnum;
		try {
			// The algorithm name is uppercased before lookup, so case differences are tolerated
			// here, while configurarContextoCMS and configurarContextoCAdES look the name up
			// exactly as given.
			algoritmoHashEnum = AlgoritmoHash.valueOf(request.getAlgoritmoDeHash().toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new HubException("excecao.hub.algoritmo.hash", HttpStatus.BAD_REQUEST, "algoritmoHash");
		}

		contexto.setAlgoritmoHash(algoritmoHashEnum);

		if (formato == FormatoAssinaturaEnum.ATTACHED) {
			contexto.setAttached(true);
		} else {
			contexto.setAttached(false);
		}

		// Each PKCS#1 item adds its message digest as a signed attribute and its signature value
		// as a signature block, so both lists follow the request order.
		List<AssinaturaPkcs1> assinaturasPkcs1 = request.getAssinaturasPkcs1();
		for (AssinaturaPkcs1 assinaturaPkcs1 : assinaturasPkcs1) {
			if (request.getFormatoDadosEntrada().equalsIgnoreCase("Hexadecimal")) {
				contexto.addAtributoAssinado(EncoderUtil.decodificarHexa(assinaturaPkcs1.getMessageDigest()));
				contexto.addBlocoDeAssinatura(EncoderUtil.decodificarHexa(assinaturaPkcs1.getCifrado()));
			} else {
				contexto.addAtributoAssinado(EncoderUtil.decodificarBase64(assinaturaPkcs1.getMessageDigest()));
				contexto.addBlocoDeAssinatura(EncoderUtil.decodificarBase64(assinaturaPkcs1.getCifrado()));
			}
		}
		return contexto;
	}

	/**
	 * Plain CMS context without a signature policy; any failure to resolve the algorithm name,
	 * null included, becomes a 400 error naming the field.
	 */
	private ContextoAssinaturaCMS configurarContextoCMS(byte[] certificadoEncoded, List<byte[]> conteudos, FormatoAssinaturaEnum formatoAssinatura, Perfil perfil, String algoritmoHash) throws ExcecaoX509, ExcecaoSigner {
		AlgoritmoHash algoritmoHashEnum;
		try {
			algoritmoHashEnum = AlgoritmoHash.valueOf(algoritmoHash);
		} catch (Exception e) {
			throw new HubException("excecao.hub.algoritmo.hash", HttpStatus.BAD_REQUEST, "algoritmoHash");
		}
		ContextoAssinaturaCMS contexto = new ContextoAssinaturaCMS(new X509Certificado(certificadoEncoded), perfil);
		contexto.setAlgoritmoHash(algoritmoHashEnum);

		configurarFormatoAssinaturaContexto(conteudos, formatoAssinatura, contexto);

		return contexto;
	}

	/**
	 * HASH adds each item as a precomputed hash and leaves the signature detached. ATTACHED wraps
	 * each item in its own stream and embeds it; DETACHED passes the content the same way but does
	 * not embed it. A null format makes the switch throw NullPointerException.
	 */
	private void configurarFormatoAssinaturaContexto(List<byte[]> conteudos, FormatoAssinaturaEnum formatoAssinatura, ContextoAssinaturaCMS contexto) throws ExcecaoSigner {
		switch (formatoAssinatura) {
			case HASH:
				contexto.setAttached(false);
				for (byte[] documento : conteudos) {
					contexto.addHash(documento);
				}
				break;

			case ATTACHED:
				contexto.setAttached(true);
				for (byte[] documento : conteudos) {
					contexto.addConteudo(new ByteArrayInputStream(documento));
				}
				break;

			case DETACHED:
				contexto.setAttached(false);
				for (byte[] documento : conteudos) {
					contexto.addConteudo(new ByteArrayInputStream(documento));
				}
				break;
		}

	}

	/**
	 * The policy is fetched and its bytes read before the algorithm is checked, so a missing
	 * policy fails before an invalid algorithm is reported. The parsed CAdES policy keeps its URL
	 * for the signature.
	 */
	private ContextoAssinaturaCMS configurarContextoCAdES(byte[] certificadoEncoded, List<byte[]> conteudos, FormatoAssinaturaEnum formatoAssinatura, Perfil perfil, String algoritmoHash, String perfilPoliticaAssinatura)
			throws ExcecaoX509, ExcecaoSigner, IOException {
		ContextoAssinaturaCMS contexto = new ContextoAssinaturaCMS(new X509Certificado(certificadoEncoded), perfil);
		PoliticaAssinatura politicaAssinatura = cache.getPolitica(perfilPoliticaAssinatura);
		byte[] politica = politicaAssinatura.getEncoded();

		AlgoritmoHash algoritmoHashEnum;
		try {
			algoritmoHashEnum = AlgoritmoHash.valueOf(algoritmoHash);
		} catch (IllegalArgumentException e) {
			throw new HubException("excecao.hub.algoritmo.hash", HttpStatus.BAD_REQUEST, "algoritmoHash");
		}

		PoliticaAssinaturaCAdES politicaCades = new PoliticaAssinaturaCAdES(politica);
		politicaCades.setUrlPolitica(politicaAssinatura.getUrl());

		contexto.setPoliticaAssinatura(politicaCades);
		contexto.setAlgoritmoHash(algoritmoHashEnum);

		configurarFormatoAssinaturaContexto(conteudos, formatoAssinatura, contexto);
		return contexto;
	}

	/**
	 * The library's initialization returns byte arrays that are not yet digests. Each is hashed
	 * here with the context's algorithm and Base64-encoded, because the key service signs digests.
	 * All values go into one Hash entry tagged with the algorithm name, and the same lote object
	 * is returned after mutation.
	 */
	private LoteRequisicaoKMS inicializarAssinaturaKMS(ContextoAssinaturaCMS contexto, LoteRequisicaoKMS lote) throws ExcecaoCMS, ExcecaoX509UtilCalcularHash {
		AssinadorFramework assinador = new AssinadorFramework();
		List<byte[]> retornoInicializacao = assinador.inicializarAssinatura(contexto);

		Hash hash = new Hash();
		hash.setAlgoritmo(contexto.getAlgoritmoHashString());

		for (byte[] md : retornoInicializacao) {
			byte[] bytes = X509Util.calcularHash(contexto.getAlgoritmoHash(), md);
			String hashBase64 = Base64.toBase64String(bytes);
			hash.getValores().add(hashBase64);
		}

		lote.getHashes().add(hash);
		return lote;
	}

	/**
	 * Profiles COMPLETA, CARIMBO, ADRT, ADRV, ADRC and ADRA need timestamps. With more than 100
	 * hashes, for example 150 under CARIMBO, the blocks go to pddeService together with the
	 * context. With 100 or fewer, for example 50, they are set on the context and finalized
	 * locally with the timestamp authorities. Other profiles are finalized locally without
	 * timestamp authorities.
	 */
	private List<InputStream> finalizarAssinatura(ContextoAssinaturaCMS contexto, List<byte[]> cifrados) throws ExcecaoCMS, InterruptedException, ExecutionException, TimeoutException, ExcecaoTS {
		AssinadorFramework assinador = null;
		Perfil perfil = contexto.getPerfilPolitica();
		List<InputStream> arquivosAssinados;
		if (perfil == Perfil.COMPLETA || perfil == Perfil.CARIMBO || perfil == Perfil.ADRT || perfil == Perfil.ADRV || perfil == Perfil.ADRC || perfil == Perfil.ADRA) {
			if (contexto.getQuantidadeDeHashes() > 100) {
				arquivosAssinados = pddeService.finalizarAssinatura(contexto, cifrados);
			} else {
				ContextoAssinador c = new ContextoAssinador();
				c.setCarimbadoras(pddeService.obtemCarimbadoras());
				contexto.setBlocosDeAssinaturas(cifrados);
				assinador = new AssinadorFramework(c);
				arquivosAssinados = assinador.finalizarAssinatura(contexto);
			}
		} else {
			assinador = new AssinadorFramework();
			contexto.setBlocosDeAssinaturas(cifrados);
			arquivosAssinados = assinador.finalizarAssinatura(contexto);
		}
		return arquivosAssinados;
	}

	/**
	 * First step of external signing. It validates the algorithm name exactly as given and decodes
	 * the certificate and hashes. It runs the library's initialization and returns, per input
	 * hash, the bytes the caller must sign with PKCS#1, together with a random nonce. The response
	 * echoes the request nonce, profile and data format.
	 */
	public InicializarAssinaturaPkcs1Response inicializarAssinatura(InicializarAssinaturaPkcs1Request request) throws ExcecaoX509, IOException, ExcecaoSigner {
		LOGGER.info("Requisição com os parâmetros: [" + request.toString() + "]");
		long inicio = System.currentTimeMillis();

		try {
			AlgoritmoHash.valueOf(request.getAlgoritmoDeHash());
		} catch (Exception e) {
			throw new HubException("excecao.hub.algoritmo.hash", HttpStatus.BAD_REQUEST, "'algoritmoDeHash'");
		}

		FormatoAssinaturaEnum formatoAssinaturaEnum = FormatoAssinaturaEnum.getFormato(request.getFormatoAssinatura());

		byte[] certificado;
		ContextoAssinaturaCMS contexto;
		// The input format must be Hexadecimal or Base64, in any case; anything else is rejected
		// with a 400 error that lists both allowed values.
		if (request.getFormatoDadosEntrada().equalsIgnoreCase("Hexadecimal")) {
			certificado = EncoderUtil.decodificarHexa(request.getCertificado());
			List<byte[]> hashes = EncoderUtil.decodificarHexa(request.getHashes());
			contexto = configurarContexto(certificado, hashes, formatoAssinaturaEnum, request.getPerfil(), request.getAlgoritmoDeHash(), request.getTipoOperacao());
		} else if (request.getFormatoDadosEntrada().equalsIgnoreCase("Base64")) {
			certificado = EncoderUtil.decodificarBase64(request.getCertificado());
			List<byte[]> hashes = EncoderUtil.decodificarBase64(request.getHashes());
			contexto = configurarContexto(certificado, hashes, formatoAssinaturaEnum, request.getPerfil(), request.getAlgoritmoDeHash(), request.getTipoOperacao());
		} else {
			throw new HubException("excecao.hub.inicializar.formato.entrada", HttpStatus.BAD_REQUEST, "Base64 e Hexadecimal");
		}

		LOGGER.info("Certificado digital do signatário: " + getInformacoesSignatario(contexto.getCertificado()));

		AssinadorFramework assinadorFramework = new AssinadorFramework();
		List<byte[]> retornoInicializacao = assinadorFramework.inicializarAssinatura(contexto);

		InicializarAssinaturaPkcs1Response response = new InicializarAssinaturaPkcs1Response();
		response.setAlgoritmoHash(contexto.getAlgoritmoHashString());
		if (request.getFormatoDadosEntrada().equalsIgnoreCase("Hexadecimal")) {
			response.setFormatoDadosEntrada("Hexadecimal");
			response.setFormatoDadosSaida("Hexadecimal");
		} else {
			response.setFormatoDadosEntrada("Base64");
			response.setFormatoDadosSaida("Base64");
		}

		response.setNonce(request.getNonce());
		response.setPerfil(request.getPerfil());

		// A profile that is neither basic nor PBAD leaves padrao unset in the response.
		if (contexto.getPerfilPolitica().isBasica()) {
			response.setPadrao("CMS");
		} else if (contexto.getPerfilPolitica().isPBAD()) {
			response.setPadrao("CADES");
		}

		List<String> messageDigests;
		if (request.getFormatoDadosEntrada().equalsIgnoreCase("Hexadecimal")) {
			messageDigests = EncoderUtil.codificarBytesHex(retornoInicializacao);
		} else {
			messageDigests = EncoderUtil.codificarBytesBase64(retornoInicializacao);
		}

		// Each digest gets a fresh SecureRandom integer as its nonce, which can be negative, for
		// example "-42". Its source hash is found by indexOf, which returns the first equal
		// string, so two identical digests would both be paired with the first matching input
		// hash.
		for (String messageDigest : messageDigests) {
			SecureRandom random = new SecureRandom();
			AssinaturaInicializada assinatura = new AssinaturaInicializada();
			assinatura.setNonce(String.valueOf(random.nextInt()));
			assinatura.setMessageDigest(messageDigest);
			assinatura.setHash(request.getHashes().get(messageDigests.indexOf(messageDigest)));
			response.addAssinaturaInicializada(assinatura);

		}

		long fim = System.currentTimeMillis();
		LOGGER.debug("Tempo de inicialização da assinatura: " + TimeUnit.MILLISECONDS.convert(fim - inicio, TimeUnit.MILLISECONDS) + "ms");
		return response;
	}

	/**
	 * Second step of external signing. It rebuilds the context, including its signature blocks,
	 * from the request and completes the CMS structures. It pairs each output with the nonce of
	 * the PKCS#1 item at the same position.
	 */
	public FinalizarAssinaturaPkcs1Response finalizarAssinatura(FinalizarAssinaturaPkcs1Request request)
			throws ExcecaoPoliticaAssinatura, ExcecaoX509, IOException, InterruptedException, ExecutionException, TimeoutException, ExcecaoCMS, ExcecaoTS {
		LOGGER.info("Requisição com os parâmetros: [" + request.toString() + "]");

		long inicio = System.currentTimeMillis();

		AssinadorFramework assinador = null;
		ContextoAssinaturaCMS contexto = configurarContextoFinalizacao(request);

		List<InputStream> arquivosAssinados;
		// This decoded list is passed only to pddeService; the local paths use the blocks already
		// loaded into the context by configurarContextoFinalizacao.
		List<byte[]> cifrados = new ArrayList<>();
		for (AssinaturaPkcs1 assinaturaPkcs1 : request.getAssinaturasPkcs1()) {
			if (request.getFormatoDadosEntrada().equalsIgnoreCase("Hexadecimal")) {
				cifrados.add(EncoderUtil.decodificarHexa(assinaturaPkcs1.getCifrado()));
			} else {
				cifrados.add(EncoderUtil.decodificarBase64(assinaturaPkcs1.getCifrado()));
			}
		}

		Perfil perfil = contexto.getPerfilPolitica();
		if (perfil == Perfil.COMPLETA || perfil == Perfil.CARIMBO || perfil == Perfil.ADRT || perfil == Perfil.ADRV || perfil == Perfil.ADRC || perfil == Perfil.ADRA) {
			// The threshold here counts the request's PKCS#1 items instead of the context's
			// hashes, with the same rule: more than 100 goes to pddeService.
			if (request.getAssinaturasPkcs1().size() > 100) {
				arquivosAssinados = pddeService.finalizarAssinatura(contexto, cifrados);
			} else {
				ContextoAssinador c = new ContextoAssinador();
				c.setCarimbadoras(pddeService.obtemCarimbadoras());
				assinador = new AssinadorFramework(c);
				arquivosAssinados = assinador.finalizarAssinatura(contexto);
			}
		} else {
			assinador = new AssinadorFramework();
			arquivosAssinados = assinador.finalizarAssinatura(contexto);
		}

		FinalizarAssinaturaPkcs1Response finalizarAssinaturaPkcs1Response = new FinalizarAssinaturaPkcs1Response();

		finalizarAssinaturaPkcs1Response.setNonce(request.getNonce());
		finalizarAssinaturaPkcs1Response.setPadrao(request.getPadrao());
		finalizarAssinaturaPkcs1Response.setPerfil(request.getPerfil());

		List<String> noncesAssinaturasPkcs1 = request.getAssinaturasPkcs1().stream().map(AssinaturaPkcs1::getNonce).collect(Collectors.toCollection(ArrayList::new));

		List<String> assinaturasFinalizadasString = new ArrayList<>();
		if (request.getFormatoDadosEntrada().equalsIgnoreCase("Hexadecimal")) {
			assinaturasFinalizadasString = EncoderUtil.codificarInputStreamHex(arquivosAssinados);
		} else {
			assinaturasFinalizadasString = EncoderUtil.codificarInputStreamBase64(arquivosAssinados);
		}

		// Outputs are matched to nonces by index, so fewer finalized streams than PKCS#1 items
		// throws IndexOutOfBoundsException.
		for (int i = 0; i < noncesAssinaturasPkcs1.size(); i++) {
			String nonce = noncesAssinaturasPkcs1.get(i);
			AssinaturaFinalizada assinaturaFinalizada = new AssinaturaFinalizada();
			assinaturaFinalizada.setNonce(nonce);
			assinaturaFinalizada.setAssinatura(assinaturasFinalizadasString.get(i));
			finalizarAssinaturaPkcs1Response.addAssinaturaFinalizada(assinaturaFinalizada);
		}

		long fim = System.currentTimeMillis();
		// This timing is converted to whole seconds and truncated, so 1800 ms is logged as 1s.
		LOGGER.debug("Tempo de finalização da assinatura: " + TimeUnit.SECONDS.convert(fim - inicio, TimeUnit.MILLISECONDS) + "s");
		return finalizarAssinaturaPkcs1Response;
	}

	/**
	 * Accessors expose the injected collaborators unchanged.
	 */
	public KMSService getKmsService() {
		return kmsService;
	}

	public PDDEService getPddeService() {
		return pddeService;
	}

	public GerenciadorPoliticasService getPoliticasService() {
		return politicasService;
	}

	/**
	 * Builds multi-line log text with the certificate's holder name, issuer CN and validity start
	 * and end.
	 */
	private String getInformacoesSignatario(X509Certificado x509Certificado) {
		StringBuilder texto = new StringBuilder();
		texto.append("\nTitular: " + x509Certificado.getAssuntoCNFormatado());
		texto.append("\nEmissor: " + x509Certificado.getEmissorCN());
		texto.append("\nValido de: ");
		texto.append(x509Certificado.getDataInicio());
		texto.append(" ate ");
		texto.append(x509Certificado.getDataTermino());

		return texto.toString();
	}
}
