/*
 * Produces the signature time-stamp token attribute. createAttribute decides whether stamping
 * applies and then delegates to the inherited createAttribute. computeDigestBytes supplies the
 * hash of the context's signature block for this index, using the context's algorithm.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.util.X509Util;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class AtributoSignatureTimeStamp extends TimestampAttributeGenerator {

	public AtributoSignatureTimeStamp(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaCMS helper, int index) {
		// helper is passed as null, so the inherited code has no AssinaturaCMS for this attribute.
		super(context, signer, holder, null, index);
		this.attributeId = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;
		}

	@Override
	public final Attribute createAttribute() throws ExcecaoCMS {
		
		PoliticaAssinatura politica = context.getPoliticaAssinatura();
		
		boolean gerarAssinaturaCompleta = context.isGerarAssinaturaCompleta();
		
		// Thanks to short-circuit evaluation, politica is dereferenced only when no complete
		// signature is requested.
		boolean gerarCarimboCompleto    =    !context.isGerarAssinaturaCompleta()
										  && (	  politica.getPadrao() == Padrao.CADES                   
										 	   || politica.getPadrao() == Padrao.PADES )
									      && signer.isPodeCarimbar() == true;

		// Só carimba em assinatura completa ou, em CAdES/PAdES, quando o assinador pode carimbar
		
		if ( gerarAssinaturaCompleta  ==  false 
			 && 
			 gerarCarimboCompleto    ==  false    ) 
			
		return null;
					
		return super.createAttribute();
	}


	
	@Override
	protected final byte[] computeDigestBytes() throws ExcecaoCMS {
		
		byte[] bdsWithOutUAttrs = null;
		
		try {

			// Hashes the signature block bytes for this index; any failure becomes ExcecaoCMS with
			// this key.
			bdsWithOutUAttrs = X509Util.calcularHash(context.getAlgoritmoHash(), context.getBlocoDeAssinatura(index));			
			
			}

		catch (Exception e) {
			
			throw new ExcecaoCMS("excecao.signer.cades.finalizar.carimbo.signatureTimeStampToken", e);
			
			}

		
		return bdsWithOutUAttrs;
		
		}
}
