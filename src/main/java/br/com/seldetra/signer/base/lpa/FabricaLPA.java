package br.com.seldetra.signer.base.lpa;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.lpa.excecoes.ExcecaoLPA;
import br.com.seldetra.signer.base.politica.BaixadorDePA;

import java.lang.reflect.Constructor;

/**
 * Singleton
 * Fabrica objetos LPA, realizando a instanciação dependendo do padrão das Políticas. 
 *
 */
public class FabricaLPA {
	
	private static FabricaLPA instancia;
	private BaixadorDePA baixadorPA;
	
	private FabricaLPA(){
		//Construtor privado
	}
	
	public static FabricaLPA getInstance(){
		if( instancia == null ){
			instancia = new FabricaLPA();
		}
		return instancia;
	}
	
	/**
	 * Método que gera um objeto LPA, parseando o array, através da classe de parse específica atráves do padrão das Políticas
	 * que está sendo lidado.
	 * @param bytes Bytes da LPA.
	 * @param padrao Padrão das Políticas.
	 * @return Objeto LPA.
	 * @throws ExcecaoLPA Na ocorrência de problemas com a LPA.
	 */
	public LPA gerarLPA( byte[] bytes, Padrao padrao ) throws ExcecaoLPA{
		try{
			Class<?> clazz;
			switch( padrao ){
			case CADES:
				clazz = Class.forName("br.com.seldetra.signer.cades.lpa.LPACAdES");
				break;
			case PADES:
				clazz = Class.forName("br.com.seldetra.signer.pades.lpa.LPAPAdES");
				break;
			case XADES:
				clazz = Class.forName("br.com.seldetra.signer.xades.lpa.LPAXAdES");
				break;
			default:
				throw new ExcecaoLPA( "excecao.signer.lpa.padrao.nao.suportado", padrao ); //$NON-NLS-1$
			}
			Constructor<?> con = clazz.getConstructor( byte[].class );
			LPA lpa = LPA.class.cast(con.newInstance(new Object[]{ bytes })); 
			lpa.setBaixadorDePA( baixadorPA );
			lpa.parse();
			return lpa;
		}
		catch( ExcecaoLPA ex ){
			throw ex;
		}
		catch( ClassNotFoundException ex ){
			throw new ExcecaoLPA( "excecao.signer.lpa.parserNaoEncontrado", ex, padrao ); //$NON-NLS-1$
		}
		catch( NoSuchMethodException ex ){
			throw new ExcecaoLPA( "excecao.signer.lpa.construtorNaoEncontrado", ex, padrao ); //$NON-NLS-1$
		}
		catch (Exception ex) {
			throw new ExcecaoLPA( ex );
		}
	}
	
	public void setBaixador( BaixadorDePA baixadorPA ){
		this.baixadorPA = baixadorPA;
	}
}
