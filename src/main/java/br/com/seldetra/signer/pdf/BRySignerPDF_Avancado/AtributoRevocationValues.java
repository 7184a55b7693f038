package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSP;

import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Classe para geração do atributo de Valores de Revogação para a assinatura CAdES 
 *
 */
public class AtributoRevocationValues extends AtributoCMSAbstract{
	
	/**
	 * Construtor 
	 * @param context Contexto da assinatura
	 * @param signer ContextoAssinador
	 * @param holder DadosCMS
	 * @param helper AssinaturaCMS
	 * @param index tipo do atributo a ser gerado
	 */
	public AtributoRevocationValues(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaCMS helper, int index) {
		// Type 0 and null holder and helper reach the base class regardless of the
		// arguments.
		super(context, signer, null, null, 0);
		attributeId = PKCSObjectIdentifiers.id_aa_ets_revocationValues;
	}
	
	/**
	 * Método responsável por gerar o Attribute
	 * @return Attribute gerado
	 * @throws ExcecaoCMS caso ocorra alguma falha
	 */
	@Override
	public final Attribute createAttribute() throws ExcecaoCMS {
		// Only complete signatures include revocation values. Otherwise null is returned.
		if (!context.isGerarAssinaturaCompleta()) {
			return null;
		}
		
		List<X509LCR> lcrs = signer.getLCRs();
		
	   	ASN1EncodableVector asn1Lcrs = new ASN1EncodableVector();
	   	
	    for (X509LCR lcr : lcrs) {
	    	try {
	    		// Each CRL is embedded as parsed ASN.1 rather than opaque bytes. A single parse
	    		// failure aborts the whole attribute.
	    		asn1Lcrs.add(ASN1Primitive.fromByteArray(lcr.getX509crl().getEncoded()));
	    	}catch (Exception e) {
	    		throw new ExcecaoCMS("excecao.signer.assinatura.revocationValues", e);
	    	}
	    }
	    
	    // The [0] CRL element is always present, as an empty sequence when there are no CRLs.
	    DERTaggedObject derCrls = new DERTaggedObject(0, new DERSequence(asn1Lcrs));
	    
	    ASN1EncodableVector asn1BasicOcspResps = new ASN1EncodableVector();
	    asn1BasicOcspResps.add(derCrls);
	    RespostaOCSP respostaOCSP = signer.getRespostaOCSP();
	    
	    if (respostaOCSP != null) {
	    	ASN1EncodableVector probe = new ASN1EncodableVector();
	    	try {
	    		probe.add(ASN1Primitive.fromByteArray(respostaOCSP.getBasicOCSPResp().getEncoded()));
	    	}catch (Exception e) {
	    		throw new ExcecaoCMS("excecao.signer.assinatura.revocationValues", e);
	    	}
	        // The [1] OCSP element is added only when a response exists, and it holds just that
	        // one BasicOCSPResponse.
	        DERTaggedObject tageOcspResp = new DERTaggedObject(1, new DERSequence(probe));
	        asn1BasicOcspResps.add(tageOcspResp);
	    }
	    
		// The resulting shape is SET { SEQUENCE { [0] CRLs, optional [1] OCSP } }.
		DERSequence derSequenceOCSPs = new DERSequence(asn1BasicOcspResps);
		DERSet attrValue = new DERSet(derSequenceOCSPs);
        Attribute atributo = new Attribute(attributeId, attrValue);
        
        return atributo;
	}
}
