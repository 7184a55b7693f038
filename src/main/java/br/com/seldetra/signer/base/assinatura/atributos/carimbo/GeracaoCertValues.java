package br.com.seldetra.signer.base.assinatura.atributos.carimbo;

import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/*
 * Classe que irá gerar o carimbo do certificate-values
 * 
 * O CertificateValues basicamente eh a cadeia do certificado
 * */
public class GeracaoCertValues {
	
	/*gerenciador da cadeia de certificados e das LCRs*/
	private final GerenciadorDeCadeiaELCR gerenciador;
	
	/*metodo construtor*/
	public GeracaoCertValues(final GerenciadorDeCadeiaELCR gerenciador){
		
		this.gerenciador = gerenciador;
		
	}

	/*metodo de geracao*/
	public Attribute gerarAtributo() throws ExcecaoSigner{
		
		/*obtem a cadeia de certificados*/
		final List<X509Certificado> cadeia = this.gerenciador.getCadeia();
		
		// An empty chain is rejected before any encoding. A chain holding only the end entity
		// passes this check and produces an empty sequence.
		if(cadeia.isEmpty()) throw new ExcecaoSigner("excecao.signer.carimbo.cadeia.vazia");
		
		/*construtor do certificate-values*/
		final ASN1EncodableVector v = new ASN1EncodableVector();
		
		for(int i = 0;i < cadeia.size();i++){
			
			/*obtem o certificado para montar o certValues*/
			final X509Certificado certificado = cadeia.get(i);
			
			/*nao adiciona a entidade final*/
			if(certificado.isEntidadeFinal())
				continue;
			
			// Only CA certificates reach this point, in chain order. Unlike certificate-refs, the
			// end entity is left out.
			try{
				
				/*adiciona o certificado codificado*/
				v.add(ASN1Primitive.fromByteArray(certificado.getX509Certificate().getEncoded()));
				
			}catch (Exception e) {

				// The cause is not attached, and one certificate that fails to encode aborts the
				// whole attribute.
				throw new ExcecaoSigner("excecao.signer.carimbo.certificateValues");

			}
			
		}
		
		final DERSequence dERSequence = new DERSequence(v);
        // The attribute value is a SET with a single element, the SEQUENCE of certificates.
        final Attribute attr = new Attribute(PKCSObjectIdentifiers.id_aa_ets_certValues, new DERSet(dERSequence));
		
		return attr;
		
	}
	
}
