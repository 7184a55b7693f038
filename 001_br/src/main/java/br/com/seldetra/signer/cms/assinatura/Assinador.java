package br.com.seldetra.signer.cms.assinatura;

import br.com.seldetra.signer.base.assinatura.AssinadorAbstract;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.AssinadorCMSBasico;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;

import java.io.InputStream;
import java.util.List;

/**
 * CAdES signer that hands the work to AssinadorCMSBasico in three steps: build the blocks, sign
 * them with the private key, and finalize.
 */
public class Assinador
	extends AssinadorAbstract
{

	/**
	 * <p>Construtor que instancia um Assinador CADES com um novo "ContextoAssinador" que utilizará o
	 * repositório passado como parâmetro para a construção</p>
	 * 
	 * @param repositorioPrivado
	 * 		Repositório privado utilizado pelo Assinador.
	 */
	public Assinador(final IRepositorio repositorioPrivado)
	{
		final ContextoAssinador contextoAssinadorPadrao = new ContextoAssinador();
		contextoAssinadorPadrao.setRepositorio(repositorioPrivado);
		this.assinadorFramework = new AssinadorCMSBasico(contextoAssinadorPadrao);
	}
	
	/**
	 * <p>Construtor que instancia um Assinador CADES com o "ContextoAssinador" passado como parâmetro.</p>
	 * 
	 * @param contextoAssinador
	 * 		{@linkplain ContextoAssinador} utilizado pelo Assinador.
	 */
	public Assinador(ContextoAssinador contextoAssinador)
	{
		this.assinadorFramework = new AssinadorCMSBasico(contextoAssinador);
	}
	
	/**
	 * <p>Método que realiza a assinatura de um ou mais documentos de acordo com o "ContextoAssinaturaAbstract", Assinatura de acordo com o padrão CADES.</p>
	 * 
	 * @param contextoAssinatura
	 * 		Contexto de assinatura que terá os parâmetros de assinatura.
	 * @return
	 * 		Assinaturas realizadas.
	 */
	@Override
	public List<InputStream> assinar(ContextoAssinaturaAbstract contextoAssinatura)
		throws ExcecaoCMS
	{
		// The context is checked before anything is built, so a wrong context type fails without
		// starting a signature.
		final ContextoAssinaturaCMS contextoAssinaturaCMS = this.validarPolitica(contextoAssinatura);
		
		final List<byte[]> blocosTeste = 
				((AssinadorCMSBasico)this.assinadorFramework).inicializarAssinatura(contextoAssinaturaCMS);
		List<byte[]> blocos;
		try
		{
			// The blocks are signed with the certificate's private key and hash algorithm. They
			// are stored back into the context because finalizarAssinatura receives them only
			// through it.
			blocos = assinaComChavePrivada(blocosTeste, contextoAssinaturaCMS.getCertificado(),
					contextoAssinaturaCMS.getAlgoritmoHash());
			contextoAssinaturaCMS.setBlocosDeAssinaturas(blocos);
		}
		catch (final ExcecaoSigner e)
		{
			// ExcecaoSigner is rewrapped with its key and message, so callers only see ExcecaoCMS.
			throw new ExcecaoCMS(e.getChave(), e.getMessage(), e);
		}
		return ((AssinadorCMSBasico)this.assinadorFramework).finalizarAssinatura(contextoAssinaturaCMS);
	}

	private ContextoAssinaturaCMS validarPolitica(
			ContextoAssinaturaAbstract contextoAssinatura)
					throws ExcecaoCMS
	{
		ContextoAssinaturaCMS contextoAssinaturaCMS;
		// Only a ContextoAssinaturaCMS passes. null or any other context type throws with key
		// excecao.signer.cms.contexto.invalido.
		if(contextoAssinatura!=null && contextoAssinatura instanceof ContextoAssinaturaCMS)
		{
			contextoAssinaturaCMS = (ContextoAssinaturaCMS) contextoAssinatura;
			try
			{
				// The profile and certificate are checked for every profile, before the advanced
				// check.
				this.validarPerfilECertificado(contextoAssinaturaCMS.getCertificado(), contextoAssinaturaCMS.getPerfilPolitica());
				
				final Perfil perfil = contextoAssinaturaCMS.getPerfilPolitica();
				PoliticaAssinatura politicaAssinatura = contextoAssinaturaCMS.getPoliticaAssinatura();
				
				// A policy in the context decides the profile; without one, the context's own
				// profile is used. The advanced context check runs only for a profile that is both
				// non-basic and PB-AD.
				final boolean naoEhBasica = politicaAssinatura == null ? !perfil.isBasica() : !politicaAssinatura.getPerfil().isBasica();
				final boolean ehPB_AD =  politicaAssinatura == null ? perfil.isPBAD() : politicaAssinatura.getPerfil().isPBAD();
				if(naoEhBasica && ehPB_AD)
				{
					this.validarContextoAvancado(Padrao.CADES, contextoAssinaturaCMS);
				}
			} catch (final ExcecaoSigner e)
			{
				throw new ExcecaoCMS(e.getChave(), e.getMessage(), e);
			}
		}
		else
		{
			throw new ExcecaoCMS("excecao.signer.cms.contexto.invalido");
		}
		return contextoAssinaturaCMS;
	}

}
