/*
 * Defines the plain CMS policy in code, with no parsing of the given bytes. parse sets the profile
 * fields and fills the OID lists of mandatory signed, mandatory and optional attributes, and each
 * subclass extends these lists after calling it.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class BasicSignaturePolicy extends PoliticaAssinatura
{
	public BasicSignaturePolicy(byte[] data) throws ExcecaoPoliticaAssinatura
	{
		super(data);
	}
	
	@Override
	protected void parse(byte[] data) throws ExcecaoPoliticaAssinatura {
		//informações gerais
		padrao = Padrao.CMS;
		perfil = Perfil.BASICA;
		versao = 0.0f;
		
		//atributos assinados obrigatorios
		atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
		// Signing time stays out of this list and goes only into the optional one.
		// SigningTimeAttribute checks this list, so under this policy it emits signing time only
		// when the context enables it.
		atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
		
		//atributos obrigatórios
		atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
		atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
		
		//atributos opcionais
		atributosOpcionais.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern());
		atributosOpcionais.add(SignatureOids.nomeArquivoOid.getId().intern());
		atributosOpcionais.add(SignatureOids.comentarioOid.getId().intern());
	}
}
