/*
 * Root of the XAdES ETSI chain that PoliticaAssinaturaXAdEST, PoliticaAssinaturaXAdESLT and
 * PoliticaAssinaturaXAdESLTA extend. parse sets standard XADES, profile ETSI_B and version zero,
 * then fills the signed-required, required and optional name lists from SignatureQNames local
 * names. Each subclass calls this parse first and then changes the profile or adds names, so
 * anything set here is their baseline.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

public class PoliticaAssinaturaXAdESETSIB extends PoliticaAssinatura{

	public PoliticaAssinaturaXAdESETSIB(byte[] pArquivo)
			throws ExcecaoPoliticaAssinatura {
		// Unlike the other policies here, the caller's bytes go on to the base constructor, though
		// parse itself still does not read them.
		super(pArquivo);
	}

	@Override
	protected void parse(byte[] pArquivo)
			throws ExcecaoPoliticaAssinatura {
		
		this.padrao = Padrao.XADES;
		this.perfil = Perfil.ETSI_B;
		this.versao = 0.0f;

		// LISTA DE ATRIBUTOS ASSINADOS OBRIGATORIOS
		this.atributosAssinadosObrigatorios.add(SignatureQNames.SIGNATURE_VALUE.getLocalPart());
		// The same five names go into both the signed-required and the general required lists.
		this.atributosAssinadosObrigatorios.add(SignatureQNames.KEY_INFO.getLocalPart());
		this.atributosAssinadosObrigatorios.add(SignatureQNames.SIGNING_TIME.getLocalPart());
		this.atributosAssinadosObrigatorios.add(SignatureQNames.SIGNING_CERTIFICATE_V2.getLocalPart());
		this.atributosAssinadosObrigatorios.add(SignatureQNames.DATA_OBJECT_FORMAT.getLocalPart());

		// LISTA DE ATRIBUTOS OBRIGATORIOS
		this.atributosObrigatorios.add(SignatureQNames.SIGNATURE_VALUE.getLocalPart());
		this.atributosObrigatorios.add(SignatureQNames.KEY_INFO.getLocalPart());
		this.atributosObrigatorios.add(SignatureQNames.SIGNING_TIME.getLocalPart());
		this.atributosObrigatorios.add(SignatureQNames.SIGNING_CERTIFICATE_V2.getLocalPart());
		this.atributosObrigatorios.add(SignatureQNames.DATA_OBJECT_FORMAT.getLocalPart());
		
		// Commitment type and signer role are optional. No emission or validity dates are set in
		// this class.
		this.atributosOpcionais.add(SignatureQNames.COMMITMENT_TYPE_INDICATION.getLocalPart());
		this.atributosOpcionais.add(SignatureQNames.SIGNER_ROLE.getLocalPart().intern());
	}

}
