/*
 * Computes the hash that an archive time-stamp (v2) is requested over, and decides whether that
 * attribute is produced at all. gerarConteudo feeds one MessageDigest in a fixed order: the
 * encapsulated content, the certificate and CRL sets, the signer-info fields, then each unsigned
 * attribute. With an attached signature the content part is hashed as chunked BER. With a detached
 * one it is a DER ContentInfo followed by the raw file bytes. Both stream helpers read the
 * document from the structure's content file or from the context's original document at this
 * position, and both use remainingAfterRead to stop.
 */
package br.com.seldetra.signer.cades.assinatura.atributos;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.TipoOperacao;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoCarimbo;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERTaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.util.encoders.Hex;

public class GeracaoArchiveTimeStampTokenV2 extends GeracaoCarimbo {

	// Atributos usados para o calculo da hash na geração do Carimbo
	private final byte[] contentInfoHeader = Hex.decode("308006092A864886F70D010701A0802480");
	/**
	 * Hashed before every full chunk in updateDigestWithChunks; the shorter final chunk gets a
	 * header built from its own length instead.
	 */
	private final byte[] chunkHeader = Hex.decode("048203E8");
	/**
	 * Set by gerarConteudo to the DER ContentInfo holding only the data type; read only on the
	 * detached path.
	 */
	private byte[] contentBytes = null;
	/**
	 * Six zero bytes hashed after the last chunk on the attached path.
	 */
	private final byte[] zeroPadding = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	public GeracaoArchiveTimeStampTokenV2(ContextoAssinaturaCMS contextoCMS, ContextoAssinador contextoAssinador, CmsSignatureBuilder objetoCMS, SignerInfoWrapper assinatura, int posicao) {
		super(contextoCMS, contextoAssinador, objetoCMS, assinatura, posicao);
		this.oid = CadesOids.archiveTimeStampV2Oid;
	}

	@Override
	public Attribute gerarAtributo() throws ExcecaoCMS {
		//Em contra-assinatura, ou quando a assinatura indica que o atributo deve ser omitido,
		//não é incluído o atributo de carimbo.
		if (this.contextoCMS.isGerarAssinaturaCompleta() == false || contextoCMS.getTipoOperacao() == TipoOperacao.Contra_Assinatura || assinatura.counterSignature) {
			return null;
		}
		return super.gerarAtributo();
	}

	@Override
	public byte[] gerarConteudo() throws ExcecaoCMS {
		try {
			MessageDigest digest;

			contentBytes = ContentInfo.getInstance(
					new DERSequence(CMSObjectIdentifiers.data)).getEncoded("DER");

			// Uses the BC provider with the context's hash name; an unknown algorithm or a missing
			// provider ends in the catch below.
			digest = MessageDigest.getInstance(this.contextoCMS.getAlgoritmoHashString(), "BC");

			// Attached: fixed header, then the content as chunks, then padding. Detached: the
			// ContentInfo encoding, then the document bytes as they are.
			if(this.contextoCMS.isAttached()) {
				digest.update(contentInfoHeader);
				updateDigestWithChunks(digest);
				digest.update(zeroPadding);
			} else {
				digest.update(contentBytes);
				updateDigestWithFile(digest);
			}


			ASN1Set certSet;
			// Each set is hashed only when built; certificates use implicit tag 0 and CRLs tag 1,
			// BER when attached and DER when detached.
			if((certSet = this.estrutura.buildCertificatesSet()) != null) {
				if (this.contextoCMS.isAttached()) {
					digest.update(new BERTaggedObject(false, 0, certSet).getEncoded());
				} else {
					digest.update(new DERTaggedObject(false, 0, certSet).getEncoded("DER"));
				}
			}

			ASN1Set crlSet;
			if ((crlSet = this.estrutura.buildCrlsSet(false)) != null) {
				if (this.contextoCMS.isAttached()) {
					digest.update(new BERTaggedObject(false, 1, crlSet).getEncoded());
				} else {
					digest.update(new DERTaggedObject(false, 1, crlSet).getEncoded("DER"));
				}
			}

			digest.update(this.assinatura.version);
			digest.update(this.assinatura.sid.getEncoded());
			digest.update(this.assinatura.digestAlgorithm.getEncoded());
			// Signed attributes are rewrapped as implicit [0], the form they take inside a signer
			// info.
			digest.update(new DERTaggedObject(false, 0, this.assinatura.authenticatedAttributes).getEncoded());
			digest.update(this.assinatura.digestEncryptionAlgorithm.getEncoded());
			digest.update(this.assinatura.encryptedDigest.getEncoded());
			// The DERSet sorts its elements, so attributes are hashed in DER set order, not in the
			// order they were added.
			DERSet unsignedAttributes = new DERSet(this.assinatura.unsignedAttributes);
			for(int i = 0; i < this.assinatura.unsignedAttributes.size(); i++) {
				digest.update(unsignedAttributes.getObjectAt(i).toASN1Primitive().getEncoded("DER"));
			}

			return digest.digest();
		} catch (Exception e) {
			// Every failure, including the missing-document ExcecaoCMS from the helpers, reaches
			// the caller under this one message key.
			throw new ExcecaoCMS("excecao.signer.cades.finalizar.carimbo.adra", e);
		}
	}

	/**
	 * Calcula o digest dos bytes do documento
	 *
	 * @param digest - Digest a ser atualizado com o conteudo do arquivo
	 * @throws IOException
	 * @throws ExcecaoCMS
	 *
	 */
	private void updateDigestWithFile(MessageDigest digest)
			throws IOException, ExcecaoCMS {
		InputStream stream = null;

		// The structure's content file takes priority over the context's original document.
		if(this.estrutura.contentFile != null) {
			stream = this.estrutura.contentFile.getInputStream();
		} else {
			FileHandlerOutputStream out = contextoCMS.getDocumentoOriginal(this.posicao);
			if(out != null) {
				stream = out.getInputStream();
			} else {
				throw new ExcecaoCMS("excecao.signer.cades.finalizar.documento.ausente.adra");
			}
		}

		try {
		int length, max = 8 * 1024;
		// available() is taken as the full size, and reading goes in 8192-byte pieces, e.g. 20000
		// bytes are read as 8192, 8192, 3616.
		int totalBytes = stream.available();

		length = totalBytes < max ? totalBytes : max;

		byte[] buf = new byte[length];

		while (totalBytes != 0) {
			int readBytes = IOUtils.read(stream, buf, 0, length);

			digest.update(buf);
			// Passing the requested length rather than max makes both a complete last read and a
			// short read return 0, which ends the loop.
			totalBytes = remainingAfterRead(totalBytes, length, readBytes);

			length = (max) < totalBytes ? max : totalBytes;
			buf = new byte[length];

		}
		} finally {
			// Closed even when a read or a digest update throws.
			stream.close();
		}
	}

	private void updateDigestWithChunks(MessageDigest digest)
			throws IOException, ExcecaoCMS {
		InputStream stream = null;

		if(this.estrutura.contentFile != null) {
			stream = this.estrutura.contentFile.getInputStream();
		} else {
			FileHandlerOutputStream out = contextoCMS.getDocumentoOriginal(this.posicao);
			stream = out != null ? out.getInputStream() : null;
		}

		// A missing document is checked once here, after the source is chosen.
		if(stream == null) {
			throw new ExcecaoCMS("excecao.signer.cades.finalizar.documento.ausente.adra");
		}

		try {
		int totalBytes , max = 1000;
		byte[] buf;
		totalBytes = stream.available();

		int length = totalBytes < max ? totalBytes : max;
		buf = new byte[length];

		// Only full chunks loop. For 2500 bytes: two full chunks of 1000, then length becomes 500
		// and the tail below handles it. For exactly 1000 bytes, length drops to 0 and no tail is
		// hashed.
		while (length == max) {
			digest.update(this.chunkHeader);

			int readBytes = IOUtils.read(stream, buf, 0, length);

			digest.update(buf);

			// A short read yields 0, so length becomes 0 and the tail step is skipped.
			totalBytes = remainingAfterRead(totalBytes, max, readBytes);

			if (totalBytes < max) {
				length = totalBytes;
				buf = new byte[length];
			}

		}

		//O Chunk somente é finalizado quando length < max.

		if(length > 0) {

			// cabeçalho do último bloco OCTET STRING, conforme o tamanho restante
			if (length <= 15) {
				// The zero after 04 keeps an even count of hex digits for Hex.decode, e.g. 10
				// gives 040a.
				String length0 = "040" +Integer.toHexString(length);
				digest.update(Hex.decode(length0));
			} else if (length <= 127) {
				// 16 to 127 give two hex digits, e.g. 100 gives 0464.
				String length1 = "04" + Integer.toHexString(length);
				digest.update(Hex.decode(length1));
			} else if (length <= 255) {
				// 128 to 255 use the 81 long form, e.g. 200 gives 0481c8.
				String length1 = "0481" + Integer.toHexString(length);
				digest.update(Hex.decode(length1));
			} else  {
				// Longer tails are below max, so they have three hex digits and the 0 pads them,
				// e.g. 500 gives 048201f4.
				String length1 = "04820" + Integer.toHexString(length);
				digest.update(Hex.decode(length1));
			}

			IOUtils.read(stream, buf, 0, length);
			digest.update(buf);
		}
		} finally {
			stream.close();
		}
	}

	/**
	 *
	 * Retorna o tamanho restante a ser lido; zero quando a leitura retornou menos bytes que o solicitado.
	 *
	 * */
	private static int remainingAfterRead(int totalBytes, int max, int writtenBytes) {
		int remaining;
		// Fewer bytes than requested counts as end of input.
		if(writtenBytes < max) {
			remaining = 0;
		} else {
			remaining = totalBytes - writtenBytes;
		}
		return remaining;
	}

}
