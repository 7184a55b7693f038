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
import br.com.seldetra.x509.util.X509Util;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Collections;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

/** 
 * Gera o atributo ArchiveTimeStampToken v3 da assinatura CAdES.
 *
 */
public class GeracaoArchiveTimeStampTokenV3 extends GeracaoCarimbo {
	
	/**
	 * Filled by gerarConteudo. It then becomes the only unsigned attribute of the time stamp's
	 * signer.
	 */
	private Attribute archiveAttribute;

	public GeracaoArchiveTimeStampTokenV3(ContextoAssinaturaCMS contextoCMS, ContextoAssinador contextoAssinador, CmsSignatureBuilder objetoCMS, SignerInfoWrapper assinatura, int posicao) {
		super(contextoCMS, contextoAssinador, objetoCMS, assinatura, posicao);
		this.oid = CadesOids.archiveTimeStampV3Oid;
	}

	/** 
	 * 
	 * @return Attribute AtributoCMS
	 */
	@Override
	public Attribute gerarAtributo() throws ExcecaoCMS {
		
		//Em contra-assinatura, ou quando a assinatura indica que o atributo deve ser omitido,
		//não é incluído o atributo de carimbo.
		if (this.contextoCMS.isGerarAssinaturaCompleta() == false || contextoCMS.getTipoOperacao() == TipoOperacao.Contra_Assinatura || assinatura.counterSignature) {
			return null;
		}
			
		byte[] conteudo;

		// Must run before gerarCarimbo and replaceSignerAttributes. It computes the hash to stamp
		// and sets archiveAttribute, which replaceSignerAttributes reads.
		conteudo = gerarConteudo();

		try {
			CMSSignedData carimbo;
			
			carimbo = this.contextoAssinador.gerarCarimbo(this.contextoCMS, conteudo);

			//insere o atributo gerado em gerarConteudo nos atributos não assinados do carimbo
			return new Attribute(this.oid, new DERSet(this.replaceSignerAttributes(carimbo).toASN1Structure()));

		} catch (Exception ex) {
			throw new ExcecaoCMS("excecao.signer.cades.carimbo", ex);
		}
	}

	@Override
	public byte[] gerarConteudo() throws ExcecaoCMS {
		try {
			MessageDigest digest;
			
			//tipo de conteúdo
			digest = MessageDigest.getInstance(this.contextoCMS.getAlgoritmoHashString(), "BC");
			// The hash covers, in this order: the data content type OID, the content hash, the
			// SignerInfo fields, then the DER value of archiveAttribute. Any reordering changes
			// the stamped value.
			digest.update(CadesOids.data.getEncoded("DER"));
			
			
			//hash do conteúdo assinado
			if(this.contextoCMS.getHash(posicao) != null) {
				digest.update(this.contextoCMS.getHash(this.posicao));
			} else {
				InputStream stream;
				if (this.estrutura.contentFile != null) {
					stream = this.estrutura.contentFile.getInputStream();
				} else {
					FileHandlerOutputStream out = this.contextoCMS.getDocumentoOriginal(this.posicao);
					if (out == null) {
						throw new ExcecaoCMS("excecao.signer.cades.finalizar.documento.ausente.adra");
					}
					stream = out.getInputStream();
				}
				try {
					digest.update(X509Util.calcularHash(this.contextoCMS.getAlgoritmoHash(), stream));
				} finally {
					stream.close();
				}
			}
			
			//campos do SignerInfo
			digest.update(this.assinatura.version);
			digest.update(this.assinatura.sid.getEncoded("DER"));
			digest.update(this.assinatura.digestAlgorithm.getEncoded("DER"));
			digest.update(new DERTaggedObject(false, 0, this.assinatura.authenticatedAttributes).getEncoded("DER"));
			digest.update(this.assinatura.digestEncryptionAlgorithm.getEncoded());
			digest.update(this.assinatura.encryptedDigest.getEncoded());
			
			//atributo com os hashes dos certificados, CRLs e atributos não assinados
			ASN1EncodableVector vector = new ASN1EncodableVector();
			vector.add(assinatura.digestAlgorithm);
			vector.add(buildCertHashSequence());
			vector.add(buildOtherHashSequence());
			vector.add(buildAttrHashSequence());
			// Only the attribute's first value is hashed: the SEQUENCE of the algorithm and the
			// three hash sequences. The attribute type is not.
			this.archiveAttribute = new Attribute(CadesOids.atsHashIndexV3Oid, new DERSet(new DERSequence(vector)));
			
			digest.update(this.archiveAttribute.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded("DER"));
			
			return digest.digest();
		} catch (Exception e) {
			throw new ExcecaoCMS("excecao.signer.cades.finalizar.carimbo.adra", e);
		}
	}
	
	/** Codifica o atributo com o algoritmo de hash e as sequências de hashes
	 *  dos certificados, das CRLs e dos atributos não assinados.
	 *
	 * @throws Exception excecao
	 * @return byte[]
	 */	
	@SuppressWarnings("unused")
	private byte[] encodeArchiveAttribute() throws Exception {
		ASN1EncodableVector vector = new ASN1EncodableVector();
		vector.add(assinatura.digestAlgorithm);
		vector.add(buildCertHashSequence());
		vector.add(buildOtherHashSequence());
		vector.add(buildAttrHashSequence());
		this.archiveAttribute = new Attribute(CadesOids.atsHashIndexV3Oid, new DERSet(new DERSequence(vector)));
		
		return this.archiveAttribute.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded("DER");
	}

	/** Cria a sequencia do campo certificates - contidos na assinatura, e seus respectivos hashs
	 *
	 * @throws Exception: excecao
	 * @return ASN1Sequence
	 */
	private ASN1Sequence buildCertHashSequence() throws Exception
	{
		ASN1EncodableVector itens = new ASN1EncodableVector();
		ASN1Set certificates = this.estrutura.buildCertificatesSet();
		// Requires buildCertificatesSet to return a set. The output has one OCTET STRING per
		// DER-encoded certificate, in the set's order.
		for (int i = 0; i < certificates.size(); i++) {
			ASN1Encodable c = certificates.getObjectAt(i);
			byte[] encoded = c.toASN1Primitive().getEncoded("DER");
			itens.add(new DEROctetString(X509Util.calcularHash(this.contextoCMS.getAlgoritmoHash(), encoded)));			
		}
		
		return new DERSequence(itens);	
	}
	
	/** Cria a sequencia do campo crls (contidas na assinatura) e seus respectivos hashes
	 *
	 * @throws Exception: excecao
	 * @return ASN1Sequence
	 */
	private ASN1Sequence buildOtherHashSequence() throws Exception {
		ASN1EncodableVector itens = new ASN1EncodableVector();
		ASN1Set crlSet = this.estrutura.buildCrlsSet(false);
		
		// Requires buildCrlsSet to return a set. The output has one OCTET STRING per DER-encoded
		// CRL, in the set's order.
		for (int i = 0; i < crlSet.size(); i++) {
			ASN1Encodable crl = crlSet.getObjectAt(i);
			itens.add(new DEROctetString(X509Util.calcularHash(this.contextoCMS.getAlgoritmoHash(), crl.toASN1Primitive().getEncoded("DER"))));
		}

		return new DERSequence(itens);	
	}

	/** Cria a sequence do campo unsignedAttrs e seus hashes
	 *
	 * @throws Exception: excecao
	 * @return ASN1Sequence
	 */
	private ASN1Sequence buildAttrHashSequence() throws Exception {
		MessageDigest digest = MessageDigest.getInstance(this.contextoCMS.getAlgoritmoHashString(), "BC");
		
		ASN1EncodableVector unsignedAttributes = this.assinatura.unsignedAttributes;
		ASN1EncodableVector items = new ASN1EncodableVector();
		
		
		// digest.digest() resets the digest, so each item covers one attribute alone: its type
		// OID, then only its first value. Items follow the vector's insertion order, and every
		// element must be an Attribute.
		for (int i = 0; i < unsignedAttributes.size(); i++) {
			Attribute atribute = (Attribute) unsignedAttributes.get(i);
			digest.update(atribute.getAttrType().getEncoded("DER"));
			digest.update(atribute.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded("DER"));
			items.add(new DEROctetString(digest.digest()));
		}
		
		return new DERSequence(items);
	}

	/** Substitui os atributos não assinados do signer do carimbo
	 *
	 * @param cs: carimbo
	 * @return CMSSignedData
	 */
	private CMSSignedData replaceSignerAttributes(CMSSignedData cs) {
		SignerInformationStore signerInformationStore = cs.getSignerInfos();
		// Only the first signer of the time stamp is used. Its unsigned attributes are replaced
		// wholesale by archiveAttribute.
		SignerInformation signerInformation = (SignerInformation) signerInformationStore.getSigners().iterator().next();

		ASN1EncodableVector attributeTable = new ASN1EncodableVector();
		attributeTable.add(archiveAttribute);

		SignerInformation updatedSignerInformation =	SignerInformation.replaceUnsignedAttributes(signerInformation, new AttributeTable(attributeTable));

		// The new store holds only that signer, so any other signer of the time stamp is dropped.
		signerInformationStore = new SignerInformationStore(Collections.singleton(updatedSignerInformation));
		return CMSSignedData.replaceSigners(cs, signerInformationStore); 
	}

}
