package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

public final class PoliticaCadesLTA extends PoliticaCadesLT
{
	/**
	 * Implicitly calls the no-argument PoliticaCadesLT constructor.
	 */
	public PoliticaCadesLTA() throws ExcecaoPoliticaAssinatura {}

	@Override
	protected final void parse(byte[] raizes) throws ExcecaoPoliticaAssinatura
	{
		// The LT setup runs first, so ETSI_LTA replaces ETSI_LT and archiveTimestampV3 is added on
		// top of it.
		super.parse(raizes);
		perfil = Perfil.ETSI_LTA;
		atributosNaoAssinadosObrigatorios.add((SignatureOids.archiveTimestampV3.getId().intern()));
		atributosObrigatorios.add((SignatureOids.archiveTimestampV3.getId().intern()));
	}
}
