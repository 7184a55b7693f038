/*
 * Turns request parameters into ready-to-sign PDF and XML contexts, and packages signed outputs
 * for download. Each configure method first maps string names onto library enums, turning any bad
 * or null name into a BAD_REQUEST HubException. It then parses the certificate, resolves the
 * profile through GerenciadorPoliticasService and, for PBAD profiles, attaches a policy obtained
 * from CacheComponentPolitica. Documents are added last. getResultadoOperacaoAssinaturaDTO hashes
 * and copies each signed stream into a result DTO, then stores that DTO in cacheDownload under its
 * identifier.
 */
package br.com.seldetra.hub.service.component;

import br.com.seldetra.hub.enums.TipoOperacao;
import br.com.seldetra.hub.exception.HubException;
import br.com.seldetra.hub.model.ConfiguracaoAssinaturaXmlDTO;
import br.com.seldetra.hub.model.ConfiguracaoNodoDTO;
import br.com.seldetra.hub.model.DocumentoPdfAssinado;
import br.com.seldetra.hub.model.ResultadoOperacaoAssinaturaDTO;
import br.com.seldetra.hub.service.GerenciadorPoliticasService;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.pdf.assinatura.ContextoAssinaturaPDF;
import br.com.seldetra.signer.pdf.util.ConfiguracaoDocumento;
import br.com.seldetra.signer.pdf.util.TipoRestricaoPDF;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.util.ConfiguracaoNodo;
import br.com.seldetra.signer.xml.util.FormatoAssinatura;
import br.com.seldetra.signer.xml.util.PosicaoNodoSignature;
import br.com.seldetra.signer.xml.util.TipoCanonicalizador;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import com.google.common.cache.LoadingCache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class ContextoComponent {

	private final GerenciadorPoliticasService politicasService;
	private final CacheComponentPolitica cacheComponentPolitica;

	@Resource(name = "cacheContext")
	private LoadingCache<String, Object> cacheContext;

	/**
	 * Receives each signing result, keyed by the result's identifier, so it can be fetched later.
	 */
	@Resource(name = "cacheDownload")
	private LoadingCache<String, Object> cacheDownload;

	@Autowired
	public ContextoComponent(final GerenciadorPoliticasService politicasService,
			CacheComponentPolitica cacheComponentPolitica) {
		super();
		this.politicasService = politicasService;
		this.cacheComponentPolitica = cacheComponentPolitica;
	}

	public ContextoAssinaturaPDF configurarContextoPDF(byte[] certificado, List<InputStream> documentosDecode,
			ConfiguracaoDocumento configuracaoDocumento, String perfil, String algorimoHash)
			throws ExcecaoCertificado {
		AlgoritmoHash algoritmoHashEnum = null;
		try {
			// valueOf needs the exact constant name; a null name throws NullPointerException,
			// which is caught here as well and reported as the same error.
			algoritmoHashEnum = AlgoritmoHash.valueOf(algorimoHash);
		} catch (Exception e) {
			throw new HubException("excecao.hub.algoritmo.hash", HttpStatus.BAD_REQUEST, "'algoritmoHash'");
		}
		// Certificate parse errors are not wrapped; they propagate as ExcecaoCertificado.
		final X509Certificado cert = new X509Certificado(new ByteArrayInputStream(certificado));
		final Perfil perfilEnum = politicasService.obterPerfilAssinatura(perfil);
		ContextoAssinaturaPDF contexto = new ContextoAssinaturaPDF(cert, perfilEnum);
		contexto.setTipoRestricao(TipoRestricaoPDF.NENHUMA_RESTRICAO);
		contexto.addConfiguracaoDocumento(configuracaoDocumento);
		contexto.setAlgoritmoHash(algoritmoHashEnum);
		// Only PBAD profiles get a policy; for other profiles the context carries none.
		if (perfilEnum.isPBAD()) {
			try {
				configurarPoliticaPAdES(contexto);
			} catch (IOException | ExcecaoPoliticaAssinatura e) {
				throw new HubException("excecao.hub.politica", e);
			}
		}

		// Documents are added in list order, and the first failure aborts the whole context.
		for (final InputStream doc : documentosDecode) {
			try {
				contexto.addConteudo(doc);
			} catch (final ExcecaoSigner excecaoSigner) {
				throw new HubException("excecao.hub.add.documento", excecaoSigner);
			}
		}
		return contexto;
	}

	public ContextoAssinaturaXML configuraContextoXML(byte[] certEncoded, List<InputStream> documentos, String perfil,
			String algoritmoHash, ConfiguracaoAssinaturaXmlDTO confAssinatura, ConfiguracaoNodoDTO confNodo)
			throws ExcecaoCertificado {
		// All enum names are validated before the certificate is parsed, so a bad name is reported
		// without parsing the certificate.
		AlgoritmoHash algoritmoHashEnum = null;
		try {
			algoritmoHashEnum = AlgoritmoHash.valueOf(algoritmoHash);
		} catch (Exception e) {
			throw new HubException("excecao.hub.algoritmo.hash", HttpStatus.BAD_REQUEST, "'algoritmoHash'");
		}
		TipoCanonicalizador tipoCanonicalizador = null;
		try {
			tipoCanonicalizador = TipoCanonicalizador.valueOf(confAssinatura.getCanonicalizador());
		} catch (Exception e) {
			throw new HubException("excecao.hub.xml.canonicalizador", HttpStatus.BAD_REQUEST);
		}
		PosicaoNodoSignature posicaoNodoSignature = null;
		try {
			posicaoNodoSignature = PosicaoNodoSignature.valueOf(confAssinatura.getPosicaoNodoSignature());
		} catch (Exception e) {
			throw new HubException("excecao.hub.xml.pocicao.nodo.signature", HttpStatus.BAD_REQUEST);
		}
		FormatoAssinatura formatoAssinatura = null;
		try {
			formatoAssinatura = FormatoAssinatura.valueOf(confAssinatura.getFormatoAssinatura());
		} catch (Exception e) {
			throw new HubException("excecao.hub.xml.formato", HttpStatus.BAD_REQUEST);
		}
		int ordinal = 0;
		try {
			// A bad or null name is mapped here.
			ordinal = TipoOperacao.valueOf(confAssinatura.getTipoOperacao()).ordinal();
		} catch (Exception e) {
			throw new HubException("excecao.hub.xml.tipo.operecao", HttpStatus.BAD_REQUEST);
		}

		final X509Certificado cert = new X509Certificado(new ByteArrayInputStream(certEncoded));
		final Perfil perfilEnum = politicasService.obterPerfilAssinatura(perfil);
		ContextoAssinaturaXML contexto = new ContextoAssinaturaXML(cert, perfilEnum);
		contexto.setAlgoritmoHash(algoritmoHashEnum);
		contexto.setCanonicalizador(tipoCanonicalizador);
		contexto.setPosicaoNodoSignature(posicaoNodoSignature);
		contexto.setFormatoAssinatura(formatoAssinatura);
		contexto.setConteudoBinario(confAssinatura.isConteudoBinario());
		contexto.setIncluirXPathEnveloped(confAssinatura.isIncluirXPathEnveloped());
		contexto.setGerarXMLDSigSimplificado(confAssinatura.isGerarXMLDSigSimplificado());
		// Maps the hub operation type onto the signer's enum by position, so both enums must keep
		// their constants in the same order. An ordinal past the end of the signer enum's values
		// throws ArrayIndexOutOfBoundsException.
		contexto.setTipoOperacao(br.com.seldetra.signer.base.enums.TipoOperacao.values()[ordinal]);

		// The node configuration is optional; without it no node is added to the context.
		if (confNodo != null) {
			ConfiguracaoNodo configuracaoNodo = configurarNodos(confNodo);
			contexto.addConfiguracaoNodo(configuracaoNodo);
		}
		if (perfilEnum.isPBAD()) {
			try {
				configurarPoliticaXAdES(contexto);
			} catch (IOException | ExcecaoPoliticaAssinatura e) {
				throw new HubException("excecao.hub.politica", e);
			}
		}

		for (final InputStream doc : documentos) {
			try {
				contexto.addConteudo(doc);
			} catch (final ExcecaoSigner excecaoSigner) {
				throw new HubException("excecao.hub.add.documento", excecaoSigner);
			}
		}
		return contexto;
	}

	/**
	 * An id takes precedence over a name. A name is added with its namespace, or with null when
	 * none is given. When neither an id nor a name is set, an empty ConfiguracaoNodo is returned
	 * and still added to the context.
	 */
	private ConfiguracaoNodo configurarNodos(ConfiguracaoNodoDTO confNodoDTO) {
		ConfiguracaoNodo configuracaoNodo = new ConfiguracaoNodo();
		if (confNodoDTO.getId() != null) {
			configuracaoNodo.addIDNodo(confNodoDTO.getId());
			return configuracaoNodo;
		}
		if (confNodoDTO.getNome() != null) {
			if (confNodoDTO.getNamespace() != null) {
				configuracaoNodo.addNomeNodo(confNodoDTO.getNome(), confNodoDTO.getNamespace());
				return configuracaoNodo;
			}

			configuracaoNodo.addNomeNodo(confNodoDTO.getNome(), null);
		}
		return configuracaoNodo;
	}

	/**
	 * Recupera a politica de assinatura PAdES para o perfil de politica do
	 * contexto e seta no contexto de assinatura PDF.
	 * 
	 * @param contexto - Um objeto do tipo {@link ContextoAssinaturaPDF} para receber
	 *                 a politica.
	 * 
	 * @throws IOException               - Lançada quando a Url da politica de
	 *                                   assinatura informada é inválida.
	 * @throws ExcecaoPoliticaAssinatura - Lançada quando a politica de assinatura
	 *                                   está inválida.
	 */
	private void configurarPoliticaPAdES(ContextoAssinaturaPDF contexto)
			throws IOException, ExcecaoPoliticaAssinatura {
		// The policy comes from the shared per-profile cache, and the URL is then set on that
		// cached instance. Every context built for the same profile therefore receives the same
		// object.
		final PoliticaAssinatura politica = cacheComponentPolitica
				.getPoliticaPAdES(contexto.getPerfilPolitica().toString());
		politica.setUrlPolitica(politicasService.getUrlPoliticaPAdES(contexto.getPerfilPolitica()));
		contexto.setPoliticaAssinatura(politica);
	}

	/**
	 * Recupera a politica de assinatura XAdES para o perfil de politica do
	 * contexto e seta no contexto de assinatura XML.
	 * 
	 * @param contexto - Um objeto do tipo {@link ContextoAssinaturaXML} para receber
	 *                 a politica.
	 * 
	 * @throws IOException               - Lançada quando a Url da politica de
	 *                                   assinatura informada é inválida.
	 * @throws ExcecaoPoliticaAssinatura - Lançada quando a politica de assinatura
	 *                                   está inválida.
	 */
	private void configurarPoliticaXAdES(ContextoAssinaturaXML contexto)
			throws IOException, ExcecaoPoliticaAssinatura {
		final PoliticaAssinatura politica = cacheComponentPolitica
				.getPoliticaXAdES(contexto.getPerfilPolitica().toString());
		politica.setUrlPolitica(politicasService.getUrlPoliticaXAdES(contexto.getPerfilPolitica()));
		contexto.setPoliticaAssinatura(politica);
	}

	/**
	 * The identifier is the list's hashCode in upper-case hex; for example, a hash of 255 gives
	 * "FF". When nonces is given, it must have at least as many entries as retornoAssinatura,
	 * since each index reads both lists.
	 */
	public ResultadoOperacaoAssinaturaDTO getResultadoOperacaoAssinaturaDTO(List<InputStream> retornoAssinatura,
			List<String> nonces) throws IOException, ExcecaoX509UtilCalcularHash {
		ResultadoOperacaoAssinaturaDTO resultadoOperacaoAssinaturaDTO = new ResultadoOperacaoAssinaturaDTO(
				Integer.toHexString(retornoAssinatura.hashCode()).toUpperCase(), retornoAssinatura.size());

		for (int i = 0; i < retornoAssinatura.size(); i++) {
			InputStream assinatura = retornoAssinatura.get(i);
			// The PDF framework returns temporary-file streams, which cannot be rewound; their
			// bytes are copied to memory (closing, and so deleting, the file) before the resets.
			if (!assinatura.markSupported()) {
				InputStream arquivo = assinatura;
				assinatura = new ByteArrayInputStream(IOUtils.toByteArray(arquivo));
				arquivo.close();
			}
			// Rewinds to the start so the SHA-1 covers the whole content. The second reset rewinds
			// again so the same bytes can be copied into the DTO.
			assinatura.reset();
			String hash = X509Util.calcularHashString(AlgoritmoHash.SHA1, assinatura);
			assinatura.reset();
			resultadoOperacaoAssinaturaDTO.addDocumentos(new DocumentoPdfAssinado(
					nonces != null ? nonces.get(i) : null, hash, IOUtils.toByteArray(assinatura)));
			assinatura.close();
		}
		// Stored only after every document was processed; any failure above leaves nothing in the
		// download cache.
		cacheDownload.put(resultadoOperacaoAssinaturaDTO.getIdentificador(), resultadoOperacaoAssinaturaDTO);
		return resultadoOperacaoAssinaturaDTO;
	}

}
