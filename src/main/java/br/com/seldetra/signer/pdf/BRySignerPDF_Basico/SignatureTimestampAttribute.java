package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.util.X509Util;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Esta classe gera o atributo id-aa-signatureTimeStampToken.
 */
public class SignatureTimestampAttribute extends TimestampAttributeBase
{

	public SignatureTimestampAttribute(ContextoAssinaturaCades contexto, ContextoAssinador assinador, ContainerCMS provedor, AssinaturaCMS parametros, int tipoAtributo)
	{
		// The signer info is not kept: the digest uses only the signature block from the context.
		super(contexto, assinador, provedor, null, tipoAtributo);
		oidAtributo = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;
	}
	
	@Override
	public final Attribute gerarAtributo() throws ExcecaoCMS
	{
        //Carimba se a assinatura for completa, ou se ainda não for completa
        //mas o padrão for CAdES/PAdES e o assinador puder carimbar.
        
        PoliticaAssinatura politica = contexto.getPoliticaAssinatura();
        // The token is requested when a complete signature is being generated. Otherwise it is
        // requested only if the policy standard is CAdES or PAdES and the signer is able to
        // timestamp. In every other case null is returned and no attribute is added.
        boolean assinaturaCompleta = contexto.isGerarAssinaturaCompleta();
        //Considera que estará gerando o carimbo apenas em padrões CAdES e PAdES
        boolean possoCarimbar = (!contexto.isGerarAssinaturaCompleta())
        	&& (politica.getPadrao() == Padrao.CADES || politica.getPadrao() == Padrao.PADES)
                && assinador.isPodeCarimbar();
        if (!assinaturaCompleta && !possoCarimbar) {
            //Se não tiver que ser assinatura completa e não puder carimbar, a operação não é possível.
        	return null;
        }

        return super.gerarAtributo();
	}
	
	@Override
	protected final byte[] computeDigest() throws ExcecaoCMS
	{
		byte[] digest = null;
		try {
			// The token covers the hash of this attribute type's signature block, computed with
			// the context's hash algorithm.
			digest = X509Util.calcularHash(contexto.getAlgoritmoHash(), contexto.getBlocoDeAssinatura(tipoAtributo));
		} catch (Exception e) {
			throw new ExcecaoCMS("excecao.signer.cades.finalizar.carimbo.signatureTimeStampToken", e);
		}
		return digest;
	}	
}
