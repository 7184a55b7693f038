/*
 * Builds the visible-signature settings for a PDF from request DTOs, an optional image stream and
 * an optional encoded signer certificate. configurarDocumentoPDF fills a ConfiguracaoImagem with
 * field, page, border, rotation, position, coordinates and scale. It attaches the text from
 * configurarTextosImagem, which joins custom text with the certificate's CN, CPF and e-mail. Every
 * unknown enum name or image/certificate failure becomes a ConfiguracaoImagemException carrying a
 * message key, so the caller gets one exception type for any bad input.
 */
package br.com.seldetra.hub.service.component;

import br.com.seldetra.hub.exception.ConfiguracaoImagemException;
import br.com.seldetra.hub.model.ConfiguracaoImagemDTO;
import br.com.seldetra.hub.model.ConfiguracaoTextoDTO;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.signer.pdf.util.ConfiguracaoDocumento;
import br.com.seldetra.signer.pdf.util.ConfiguracaoImagem;
import br.com.seldetra.signer.pdf.util.ConfiguracaoTexto;
import br.com.seldetra.signer.pdf.util.FamiliaFonte;
import br.com.seldetra.signer.pdf.util.PaginaImagem;
import br.com.seldetra.signer.pdf.util.PosicaoBorda;
import br.com.seldetra.signer.pdf.util.PosicaoImagem;
import br.com.seldetra.signer.pdf.util.RotacaoImagemBorda;
import br.com.seldetra.signer.pdf.util.RotacaoTexto;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509CertificadoICPBrasil;
import br.com.seldetra.x509.excecoes.ExcecaoX509;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ConfiguracaoDocumentoComponent {

	/**
	 * Prefixes for certificate fields. The variants with a leading line break are used when an
	 * earlier certificate field was already written, so each field lands on its own line.
	 */
	private static final String TEXTO_IMAGEM_ASSINATURA_CPF = "CPF: ";
	private static final String TEXTO_IMAGEM_ASSINATURA_CPF_COM_QUEBRA_LINHA = "\nCPF: ";
	private static final String TEXTO_IMAGEM_ASSINATURA_EMAIL = "Email: ";
	private static final String TEXTO_IMAGEM_ASSINATURA_EMAIL_COM_QUEBRA_LINHA = "\nEmail: ";
	private static Logger LOGGER = LoggerFactory.getLogger(ConfiguracaoDocumentoComponent.class);

	/**
	 * Configura o {@link ConfiguracaoDocumento}, responsavel pelas configurações
	 * de assinatura visivel do documento.
	 * 
	 * @param imagem          - Uma {@link InputStream} contendo a imagem.
	 * @param confImagemDTO   - Uma {@link ConfiguracaoImagemDTO} contendo
	 *                        informações de posicionamento da assinatura no
	 *                        documento e pagina.
	 * @param confTextoDTO    - Uma {@link ConfiguracaoTextoDTO} contendo
	 *                        informações da aparencia do texto.
	 * @param certEncoded     - Um Byte[] contendo o certificado do assinante para
	 *                        extrair em caso de solicitação a adição de Nome Comum,
	 *                        CPF ou e-mail na imagem de rubrica.
	 * 
	 * @return Um {@link ConfiguracaoDocumento}.
	 */
	public ConfiguracaoDocumento configurarDocumentoPDF(InputStream imagem, ConfiguracaoImagemDTO confImagemDTO,
			ConfiguracaoTextoDTO confTextoDTO, byte[] certEncoded) {
		final ConfiguracaoDocumento configuracaoDocumento = new ConfiguracaoDocumento();

		ConfiguracaoImagem configuracaoImagem = null;
		boolean isContemTextoCustom = false;
		boolean isContemCnCpfEmail = false;
		ConfiguracaoTexto configuracaoTexto = null;

		if (confTextoDTO != null) {
			// Custom text counts only when it is non-null and non-empty.
			isContemTextoCustom = confTextoDTO.getTexto() != null && !confTextoDTO.getTexto().isEmpty();
			isContemCnCpfEmail = confTextoDTO.isIncluirCPF() || confTextoDTO.isIncluirCN()
					|| confTextoDTO.isIncluirEmail();
			// A text configuration is built whenever a text DTO is present, even with no custom
			// text and no flags, and that matters for the check before the text is attached.
			configuracaoTexto = configurarTextosImagem(confTextoDTO, certEncoded, isContemTextoCustom);
		}

		if (confImagemDTO != null) {
			configuracaoImagem = new ConfiguracaoImagem();
			// An empty field name is ignored, leaving ConfiguracaoDocumento's own field choice in
			// place.
			if (confImagemDTO.getCampoAssinatura() != null && !confImagemDTO.getCampoAssinatura().isEmpty()) {
				configuracaoDocumento.setCampoAssinatura(confImagemDTO.getCampoAssinatura());
			}
			if (imagem != null) {
				try {
					configuracaoImagem.setImagem(imagem);
				} catch (final ExcecaoPDF excecaoCliente) {
					throw new ConfiguracaoImagemException("excecao.hub.pdf.imagem", excecaoCliente.getMessage());
				}
			}
			configuracaoImagem.setAlturaLarguraMilimetros(confImagemDTO.getAltura(), confImagemDTO.getLargura());
			try {
				// A page name takes precedence over the numeric page; the number is used only when
				// the name is null or empty.
				if (confImagemDTO.getPagina() != null && !confImagemDTO.getPagina().isEmpty()) {
					final PaginaImagem paginaImagem = PaginaImagem.valueOf(confImagemDTO.getPagina());
					configuracaoImagem.setPaginaImagem(paginaImagem);
				} else {
					configuracaoImagem.setPaginaImagem(confImagemDTO.getNumeroPagina());
				}
			} catch (IllegalArgumentException e) {
				throw new ConfiguracaoImagemException("excecao.hub.pdf.pagina");
			}

			try {
				if (confImagemDTO.getPosicaoBorda() != null && !confImagemDTO.getPosicaoBorda().isEmpty()) {
					final PosicaoBorda posicaoBorda = PosicaoBorda.valueOf(confImagemDTO.getPosicaoBorda());
					configuracaoImagem.setPosicaoBorda(posicaoBorda);
				}
			} catch (IllegalArgumentException e) {
				throw new ConfiguracaoImagemException("excecao.hub.pdf.borda");
			}
			try {
				// Only the rotation name is upper-cased before lookup, so "rotacao_90"-style input
				// in lower case is accepted here, while page, border and position names must match
				// the enum constants exactly.
				if (confImagemDTO.getRotacaoImagemBorda() != null && !confImagemDTO.getRotacaoImagemBorda().isEmpty()) {
					final RotacaoImagemBorda rotacaoImagemBorda = RotacaoImagemBorda
							.valueOf(confImagemDTO.getRotacaoImagemBorda().toUpperCase());
					configuracaoImagem.setRotacaoImagem(rotacaoImagemBorda);
				}
			} catch (IllegalArgumentException e) {
				throw new ConfiguracaoImagemException("excecao.hub.pdf.borda.rotacao");
			}
			try {
				if (confImagemDTO.getPosicao() != null && !confImagemDTO.getPosicao().isEmpty()) {
					final PosicaoImagem posicaoImagem = PosicaoImagem.valueOf(confImagemDTO.getPosicao());
					configuracaoImagem.setPosicaoImagem(posicaoImagem);
				}
			} catch (IllegalArgumentException e) {
				throw new ConfiguracaoImagemException("excecao.hub.pdf.posicao");
			}
			configuracaoImagem.setXYPontosPDF(confImagemDTO.getCoordenadaX(), confImagemDTO.getCoordenadaY());
			configuracaoImagem.setImagemInvertida(confImagemDTO.getImagemInvertida());

			// Zero means the ratio was not given, so ConfiguracaoImagem keeps its own value.
			if (confImagemDTO.getProporcaoImagem() != 0) {
				configuracaoImagem.setProporcaoImagem(confImagemDTO.getProporcaoImagem());
			}
			LOGGER.info("ConfiguraçãoImagem=[" + confImagemDTO.toString() + "]");
		}
		// With an image but no placement DTO, only the image is set and no page, position or size
		// settings are applied.
		if (configuracaoImagem == null && imagem != null) {
			configuracaoImagem = new ConfiguracaoImagem();
			try {
				configuracaoImagem.setImagem(imagem);
			} catch (final ExcecaoPDF excecaoCliente) {
				throw new ConfiguracaoImagemException("excecao.hub.pdf.imagem", excecaoCliente.getMessage());
			}
		}
		// Se a imagem for nula, mas caso precise da configuração de texto
		// (em caso de CPF, CN ou Email), lança uma excecao.
		if (configuracaoImagem == null && configuracaoTexto != null) {
			throw new ConfiguracaoImagemException("excecao.hub.pdf.configuracao.imagem");
		}

		// A text DTO with no custom text and no CN, CPF or e-mail flag is dropped silently. With
		// flags but no certificate the text is still attached, holding an empty string.
		if (configuracaoTexto != null && (isContemCnCpfEmail || isContemTextoCustom)) {
			configuracaoImagem.setConfiguracaoTexto(configuracaoTexto);
			LOGGER.info("ConfiguraçãoTexto=[" + confTextoDTO.toString() + "]");
		}
		configuracaoDocumento.setConfiguracaoImagemAssinatura(configuracaoImagem);
		return configuracaoDocumento;
	}

	/**
	 * Assembles the caption in a fixed order: custom text, then CN, CPF and e-mail. For example,
	 * custom "ASSINADO", CN "ABC", CPF "123" and e-mail "a@b" yield "ASSINADO\nABC\nCPF:
	 * 123\nEmail: a@b". Without the CN it is "ASSINADO\nCPF: 123\nEmail: a@b".
	 */
	private ConfiguracaoTexto configurarTextosImagem(ConfiguracaoTextoDTO confTextoDTO, byte[] certEncoded,
			boolean isContemTextoCustom) {
		String texto = "";
		final ConfiguracaoTexto configuracaoTexto = new ConfiguracaoTexto();
		X509CertificadoICPBrasil cert = null;

		// With no certificate bytes, the CN, CPF and e-mail flags have no effect and only the
		// custom text is used.
		if (certEncoded != null) {
			try {
				cert = new X509CertificadoICPBrasil(new X509Certificado(certEncoded));
			} catch (final ExcecaoX509 excecaoX509) {
				throw new ConfiguracaoImagemException("excecao.hub.pdf.texto.dados.certificado",
						excecaoX509.getMessage());
			}
		}

		if (isContemTextoCustom) {
			// The trailing line break separates the custom text from the certificate fields that
			// follow.
			texto = texto.concat(confTextoDTO.getTexto()).concat("\n");
		}
		if (cert != null) {
			// A field is written only if it was requested and the certificate actually holds it.
			// These two booleans then decide the prefixes of the fields after it.
			final boolean incluiCN = confTextoDTO.isIncluirCN() && cert.getAssuntoCNFormatado() != null;
			final boolean incluiCPF = confTextoDTO.isIncluirCPF() && cert.getCPF() != null;
			if (incluiCN) {
				texto = texto.concat(cert.getAssuntoCNFormatado().trim());
			}
			if (incluiCPF) {
				// The prefix depends on whether a CN was actually written.
				if (incluiCN) {
					texto = texto.concat(ConfiguracaoDocumentoComponent.TEXTO_IMAGEM_ASSINATURA_CPF_COM_QUEBRA_LINHA)
							.concat(cert.getCPF().trim());
				} else {
					texto = texto.concat(ConfiguracaoDocumentoComponent.TEXTO_IMAGEM_ASSINATURA_CPF)
							.concat(cert.getCPF().trim());
				}
			}
			if (confTextoDTO.isIncluirEmail() && cert.getEmail() != null) {
				// The e-mail goes on its own line only if a CN or CPF was written before it.
				if (!incluiCN && !incluiCPF) {
					texto = texto.concat(ConfiguracaoDocumentoComponent.TEXTO_IMAGEM_ASSINATURA_EMAIL)
							.concat(cert.getEmail().trim());
				} else {
					texto = texto.concat(ConfiguracaoDocumentoComponent.TEXTO_IMAGEM_ASSINATURA_EMAIL_COM_QUEBRA_LINHA)
							.concat(cert.getEmail().trim());
				}
			}
		}
		try {
			// Text rotation names must match the enum constants exactly; no case conversion is
			// done.
			if (confTextoDTO.getRotacaoTexto() != null && !confTextoDTO.getRotacaoTexto().isEmpty()) {
				final RotacaoTexto rotacaoTexto = RotacaoTexto.valueOf(confTextoDTO.getRotacaoTexto());
				configuracaoTexto.setRotacaoTexto(rotacaoTexto);
			}
		} catch (IllegalArgumentException e) {
			throw new ConfiguracaoImagemException("excecao.hub.pdf.texto.rotacao");
		}
		// The font is fixed to Courier regardless of the request.
		configuracaoTexto.setFamiliaFonteTexto(FamiliaFonte.COURIER);
		configuracaoTexto.setTextoAssinatura(texto);
		return configuracaoTexto;
	}

}
