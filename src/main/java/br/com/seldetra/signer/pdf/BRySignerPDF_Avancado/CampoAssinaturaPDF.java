/*
 * Reads one PDF signature field dictionary into public fields at construction time. The
 * constructor takes /T, and only if /V is a dictionary does it continue. It then reads the /V
 * entries through PDFBox's PDSignature and copies /Contents into a stream. Next it parses that
 * content as CMS to fill the certificate list and the signer certificate, and finally it reads the
 * DocMDP permission.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.status.enums.TipoRestricaoEnum;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

/**
 * Um campo de assinatura (/FT /Sig) de um documento PDF e os dados lidos do seu dicionario /V: filtros, intervalo
 * de bytes, conteudo (CMS ou carimbo), certificados, data, razao, local, contato, restricao DocMDP e a chave VRI.
 */
public final class CampoAssinaturaPDF {

	public String nomeCampo;
	public String filtro;
	public String subFiltro;
	public String razao;
	public String local;
	public String contato;
	public Date dataInstante;
	public int[] intervalos;
	/** Conteudo de /Contents (a assinatura CMS ou o carimbo), com o preenchimento de zeros. */
	public FileHandlerOutputStream conteudo;
	/** Chave da assinatura no dicionario /VRI: SHA-1 de /Contents em hexadecimal. */
	public String chaveVri;
	public X509Certificado certificado;
	public List<X509Certificado> certificadosCadeia = new ArrayList<X509Certificado>();
	public TipoRestricaoEnum tipoRestricao = TipoRestricaoEnum.NENHUMA_RESTRICAO;

	public CampoAssinaturaPDF(COSDictionary campo) {
		nomeCampo = campo.getString(COSName.T);
		final COSBase valor = campo.getDictionaryObject(COSName.V);
		// Without a /V dictionary only nomeCampo is set; the other fields keep their defaults,
		// such as an empty certificadosCadeia and NENHUMA_RESTRICAO.
		if (!(valor instanceof COSDictionary)) {
			return;
		}
		final PDSignature assinatura = new PDSignature((COSDictionary) valor);
		filtro = assinatura.getFilter();
		subFiltro = assinatura.getSubFilter();
		razao = assinatura.getReason();
		local = assinatura.getLocation();
		contato = assinatura.getContactInfo();
		final Calendar data = assinatura.getSignDate();
		dataInstante = data == null ? null : data.getTime();
		intervalos = assinatura.getByteRange();
		final COSBase contents = ((COSDictionary) valor).getDictionaryObject(COSName.CONTENTS);
		if (contents instanceof COSString) {
			final byte[] bytes = ((COSString) contents).getBytes();
			try {
				conteudo = new FileHandlerOutputStream();
				conteudo.write(bytes);
				conteudo.close();
				// The VRI key is computed only when the byte range has exactly four entries.
				if (intervalos != null && intervalos.length == 4) {
					chaveVri = X509Util.calcularHashString(AlgoritmoHash.SHA1, bytes);
				}
			} catch (Exception e) {
				throw new IllegalStateException("Falha ao ler o conteudo do campo de assinatura " + nomeCampo, e);
			}
			// This runs outside the try, after the stream is written, so content that is not CMS
			// still leaves conteudo and chaveVri set.
			lerCertificados(bytes);
		}
		tipoRestricao = lerRestricao((COSDictionary) valor);
	}

	private void lerCertificados(byte[] cms) {
		try {
			final CMSSignedData dados = new CMSSignedData(new ByteArrayInputStream(cms));
			@SuppressWarnings("unchecked")
			final Collection<X509CertificateHolder> todos = dados.getCertificates().getMatches(null);
			for (X509CertificateHolder holder : todos) {
				certificadosCadeia.add(new X509Certificado(new ByteArrayInputStream(holder.getEncoded())));
			}
			// Only the first signer is used, and if several certificates match its identifier, the
			// last match is kept. If parsing fails partway, the certificates added so far remain
			// and certificado may stay null.
			final SignerInformation assinante = (SignerInformation) dados.getSignerInfos().getSigners().iterator().next();
			for (X509CertificateHolder holder : todos) {
				if (assinante.getSID().match(holder)) {
					certificado = new X509Certificado(new ByteArrayInputStream(holder.getEncoded()));
				}
			}
		} catch (Exception e) {
		}
	}

	/** Permissao DocMDP (/Reference /TransformParams /P) de uma assinatura de certificacao. */
	private static TipoRestricaoEnum lerRestricao(COSDictionary assinatura) {
		final COSArray referencias = (COSArray) assinatura.getDictionaryObject(COSName.getPDFName("Reference"));
		if (referencias == null || referencias.size() == 0) {
			return TipoRestricaoEnum.NENHUMA_RESTRICAO;
		}
		// Only the first reference dictionary is consulted; later ones are ignored.
		final COSBase referencia = referencias.getObject(0);
		if (!(referencia instanceof COSDictionary)) {
			return TipoRestricaoEnum.NENHUMA_RESTRICAO;
		}
		final COSDictionary parametros = (COSDictionary) ((COSDictionary) referencia).getDictionaryObject(COSName.getPDFName("TransformParams"));
		// A missing /TransformParams, or a /P that is not an integer, also means no restriction.
		if (parametros == null || !(parametros.getDictionaryObject(COSName.P) instanceof COSInteger)) {
			return TipoRestricaoEnum.NENHUMA_RESTRICAO;
		}
		final int p = ((COSInteger) parametros.getDictionaryObject(COSName.P)).intValue();
		// P is used as an index into the enum's declared order, so P = 2 gives values()[2]. Zero,
		// a negative value, or a value at or past the number of constants falls back to
		// NENHUMA_RESTRICAO.
		return p > 0 && p < TipoRestricaoEnum.values().length ? TipoRestricaoEnum.values()[p] : TipoRestricaoEnum.NENHUMA_RESTRICAO;
	}
}
