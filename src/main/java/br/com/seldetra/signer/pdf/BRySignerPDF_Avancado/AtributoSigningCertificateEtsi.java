package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.util.AlgoritmoHash;

import org.bouncycastle.asn1.cms.Attribute;

/**
 * Representa o atributo do certificado, gerado no formato V1 para SHA-1 e V2 para os demais algoritmos.
 * 
 */
public class AtributoSigningCertificateEtsi extends AtributoCMSAbstract {

	/**
	 * Construtor padrão da classe do tipo AtributoSigningCertificateEtsi. Apenas o context é repassado.
	 */
	public AtributoSigningCertificateEtsi(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaCMS helper, int index) {
		super(context, null, null, null, 0);
	}

	@Override
	public final Attribute createAttribute() throws ExcecaoCMS {
		if (context.getAlgoritmoHash() == AlgoritmoHash.SHA1) {
			return new AtributoSigningCertificate(context, signer, holder, helper, index).gerar();
		}
		return new AtributoSigningCertificateV2(context, signer, holder, helper, index).gerar();
	}
}
