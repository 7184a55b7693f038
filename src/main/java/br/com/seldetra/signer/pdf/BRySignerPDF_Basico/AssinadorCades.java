package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.assinatura.AssinadorAbstract;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;

import java.io.InputStream;
import java.util.List;

/**
 * Assinador de arquivos CADES.
 */
public final class AssinadorCades extends AssinadorAbstract
{
	/**
	 * Construtor da classe AssinadorCades a partir de um repositorio de certificados
	 * @param repositorioCertificado O repositorio do certificado utilizado para as assinaturas
	 */
	public AssinadorCades(IRepositorio repositorioCertificado)
	{
		ContextoAssinador contexto = new ContextoAssinador();
		contexto.setRepositorio(repositorioCertificado);
		// Both constructors store an AssinadorCmsPdf here, and the casts in assinar rely on that.
		this.assinadorFramework = new AssinadorCmsPdf(contexto);
	}

	/**
	 * Construtor da classe AssinadorCades a partir de um contexto do assinador
	 * @param contexto Contexto do assinador
	 */
	public AssinadorCades(ContextoAssinador contexto)
	{
		this.assinadorFramework = new AssinadorCmsPdf(contexto);
	}

	/**
	 * Assina um arquivo CADES
	 * @param contexto Contexto contendo as informacoes necessarias para a construcao da assinatura
	 */
	@Override
	public final List<InputStream> assinar(ContextoAssinaturaAbstract contexto) throws ExcecaoCMS
	{
		// The order is required: validate the context, initialize to get the blocks to sign, sign
		// them with the private key, store the result in the context, then finalize from it.
		ContextoAssinaturaCades ctx = validarPolitica(contexto);

		//Inicializa a assinatura
		List lstColBlocos = ((AssinadorCmsPdf)assinadorFramework).inicializarAssinatura(ctx);

		try
		{
			List<byte[]> lstAssinaturas = assinaComChavePrivada(lstColBlocos, ctx.getCertificado(), ctx.getAlgoritmoHash());
			ctx.setBlocosDeAssinaturas(lstAssinaturas);

		}
		catch(ExcecaoSigner e)
		{
			// The ExcecaoSigner key and message carry over into the ExcecaoCMS.
			throw new ExcecaoCMS(e.getChave(), e.getMessage(), e);
		}

		//Finaliza a assinatura
		return ((AssinadorCmsPdf)this.assinadorFramework).finalizarAssinatura(ctx);
	}


	/**
	 * Valida se o contexto informado e um ContextoAssinaturaCades, valida o perfil e o certificado
	 * e, para perfis nao basicos PBAD, valida o contexto avancado.
	 * @param contexto O contexto da politica a ser validada
	 * @return contexto validado para o uso da CADES
	 * @throws ExcecaoCMS Lancado se o contexto for invalido ou a validacao falhar
	 */
	private ContextoAssinaturaCades validarPolitica(ContextoAssinaturaAbstract contexto) throws ExcecaoCMS
	{
		ContextoAssinaturaCades ctxCades;
		// A null context also fails instanceof and raises the invalid-context key.
		if (contexto != null && contexto instanceof ContextoAssinaturaCades)
			ctxCades = (ContextoAssinaturaCades) contexto;
		else
			throw new ExcecaoCMS("excecao.signer.cms.contexto.invalido");

		try
		{
			// The certificate check always uses the context profile, even when a policy is set.
			validarPerfilECertificado(ctxCades.getCertificado(), ctxCades.getPerfilPolitica());
			
			Perfil perfil = ctxCades.getPerfilPolitica();
			PoliticaAssinatura politica = ctxCades.getPoliticaAssinatura();

			// When a policy is set, its profile decides; otherwise the context profile does. The
			// advanced check runs only for a profile that is both non-basic and PBAD.
			boolean assinaturaNaoBasica = politica == null ? !perfil.isBasica() : !politica.getPerfil().isBasica();
			boolean perfilPbad = politica == null ? perfil.isPBAD() : politica.getPerfil().isPBAD();

			if(assinaturaNaoBasica && perfilPbad)
				validarContextoAvancado(Padrao.CADES, ctxCades);

			return ctxCades;
		}
		catch(ExcecaoSigner e)
		{
			throw new ExcecaoCMS(e.getChave(), e.getMessage(), e);
		}
	}
}
