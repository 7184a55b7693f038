package br.com.seldetra.signer.base.politica;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import java.lang.reflect.Constructor;

/**
 * Fabrica utilizada para gerar um Politica de Assinatura a partir dos dados
 * baixados.
 */
public class FabricaPA {
	/** Instância da fabrica */
	private static FabricaPA instancia;

	/** Construtor privado da Fabrica */
	private FabricaPA() {
	}

	/**
	 * Retorna a instancia correta da Fabrica
	 * 
	 * @return Instancia da Fabrica
	 */
	public static FabricaPA getInstance() {
		// The instance is created lazily on the first call.
		if (instancia == null) {
			instancia = new FabricaPA();
		}
		return instancia;
	}

	/**
	 * Gera uma Politica de Assinatura evitando o acoplamento de classes que não
	 * estarão neste artefato.
	 * 
	 * @param pa
	 *            Bytes que serão parseados
	 * @param padrao
	 *            Padrao de assinatura
	 * @return Política de assinatura
	 * @throws ExcecaoPoliticaAssinatura
	 *             Exceção lançada quando houver erro parsear a politica
	 *             solicitada
	 */
	public PoliticaAssinatura gerarPoliticaAssinatura(final byte[] pa, final Padrao padrao) throws ExcecaoPoliticaAssinatura {
		try {
			Class<?> parser;
			// A null padrao makes the switch throw NullPointerException, which the generic catch
			// below wraps.
			switch (padrao) {
			case CADES:
				// Parser classes are loaded by name so this artifact compiles without them. Each
				// must have a public constructor taking byte[].
				parser = Class.forName("br.com.seldetra.signer.cades.politica.PoliticaAssinaturaCAdES");
				break;
			case PADES:
				parser = Class.forName("br.com.seldetra.signer.pades.politica.PoliticaAssinaturaPAdES");
				break;
			case XADES:
				parser = Class.forName("br.com.seldetra.signer.xades.politica.PoliticaAssinaturaXAdES");
				break;
			default:
				throw new ExcecaoPoliticaAssinatura("excecao.signer.politica.padrao.nao.suportado", padrao);
			}
			// getConstructor finds only public constructors.
			Constructor<?> contrutor = parser.getConstructor(byte[].class);
			// If the constructor (that is, parse) fails, the error arrives as
			// InvocationTargetException and is wrapped by the generic catch with the default
			// message.
			return PoliticaAssinatura.class.cast(contrutor.newInstance(pa));
		} catch (ExcecaoPoliticaAssinatura e) {
			// This is rethrown unchanged so the unsupported-standard error is not rewrapped by the
			// generic catch.
			throw e;
		} catch (ClassNotFoundException e) {
			throw new ExcecaoPoliticaAssinatura("excecao.signer.pa.parserNaoEncontrado", e, padrao);
		} catch (NoSuchMethodException e) {
			throw new ExcecaoPoliticaAssinatura("excecao.signer.pa.construtorNaoEncontrado", e, padrao);
		} catch (Exception e) {
			throw new ExcecaoPoliticaAssinatura(e);
		}
	}
}
