package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.pdf.assinatura.atributos.ContextoGeracao;
import br.com.seldetra.signer.pdf.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.OutputStream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSStream;

/**
 * Gerador do atributo LPA.
 * 
 */
public class GeracaoAtributoLpa extends GeracaoAtributo 
{
	/**
	 * Construtor com contexto utilizado para a criação do atributo.
	 */
	public GeracaoAtributoLpa( ContextoGeracao contexto )
	{
		super( contexto );
	}

	/**
	 * Gerar atributo DSS.
	 */
	@Override
	public void gerarAtributoDSS() throws ExcecaoPDF
	{
		super.gerarAtributoDSS();

		if( contexto.isGeracaoCompleta() ) 
		{
			carregarMapa();
		}

		if( this.mapaAtualizado )
		{
			this.contexto.getDssDocumento().setItem( this.contexto.getIdentificador(), this.entradaDSS );
		}

		this.contexto.setLpaVRI( this.entradaVRI );
	}

	/**
	 * Gerar atributo VRI com as entradas LPA.
	 */
	@Override
	public void gerarAtributoVRI()
	{
		COSArray vri = this.contexto.getLpaVRI();
		
		if( vri != null && vri.size() > 0 ){
			this.contexto.getVriAssinatura().setItem( this.contexto.getIdentificador(), vri );
		}
	}

	/**
	 * Adiciona a LPA às entradas DSS e VRI, reaproveitando o stream já
	 * criado para o mesmo hash SHA-1.
	 * 
	 * @throws ExcecaoPDF 
	 */
	private void carregarMapa() throws ExcecaoPDF
	{
		try{
			byte[] lpa = contexto.getLpa();

			String digest = X509Util.calcularHashString( AlgoritmoHash.SHA1, lpa );

			if( this.mapa.containsKey( digest ) )
			{
				this.entradaVRI.add( this.mapa.get( digest ) );
				return ;
			}

			COSStream streamLpa = this.contexto.getDocument().getDocument().createCOSStream();
			streamLpa.setNeedToBeUpdated( true );
			OutputStream fout = streamLpa.createOutputStream();
			try {
				fout.write( lpa );
				fout.flush();
			} finally {
				fout.close();
			}

			this.mapa.put( digest, streamLpa );

			this.entradaVRI.add( streamLpa );
			this.entradaDSS.add( streamLpa );
			this.mapaAtualizado = true;			

		}

		catch( Exception ex )
		{	throw new ExcecaoPDF( "excecao.signer.pades.geracao.lpaArtifact.gerar", ex );	}

	}
}
