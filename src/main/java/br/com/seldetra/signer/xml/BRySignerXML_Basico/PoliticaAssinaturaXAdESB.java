/*
 * Builds an XAdES policy of profile ETSI_B in code, directly on PoliticaAssinatura. parse ignores
 * its bytes, sets the standard, the profile and version zero, requires five attribute names, and
 * uses the same 1900 to 2900 window as the ADRB policy.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import java.util.Calendar;

public final class PoliticaAssinaturaXAdESB extends PoliticaAssinatura {

	public PoliticaAssinaturaXAdESB()
			throws ExcecaoPoliticaAssinatura {
		super(null);
	}

	@Override
	protected final void parse(byte[] pArquivo)
			throws ExcecaoPoliticaAssinatura {

		this.padrao = Padrao.XADES;
		this.perfil = Perfil.ETSI_B;
		this.versao = 0;

		// LISTA DE ATRIBUTOS OBRIGATORIOS
		this.atributosObrigatorios.add(SignatureQNames.SIGNATURE_VALUE.getLocalPart());
		// Only the general required list is filled here, unlike PoliticaAssinaturaXAdESETSIB,
		// which also fills the signed-required list.
		this.atributosObrigatorios.add(SignatureQNames.KEY_INFO.getLocalPart());
		this.atributosObrigatorios.add(SignatureQNames.SIGNING_TIME.getLocalPart());
		this.atributosObrigatorios.add(SignatureQNames.SIGNING_CERTIFICATE_V2.getLocalPart());
		this.atributosObrigatorios.add(SignatureQNames.DATA_OBJECT_FORMAT.getLocalPart());

		// Month 0 is January, and the current time of day is kept; emission and validity start get
		// the same instant.
		final Calendar data = Calendar.getInstance();
		data.set(1900, 0, 1);
		dataEmissao = data.getTime();
		dataInicioValidade = data.getTime();
		data.set(2900, 0, 1);
		dataFimValidade = data.getTime();
	}
}
