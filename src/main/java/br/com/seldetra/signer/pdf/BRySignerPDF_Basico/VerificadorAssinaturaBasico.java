package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaAvancado;
import br.com.seldetra.comuns.status.StatusAssinaturaSimples;
import br.com.seldetra.comuns.status.StatusVerificacao;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.enums.InformacaoCertificado;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.verificacao.atributos.VerificacaoCadeia;
import br.com.seldetra.signer.base.verificacao.framework.VerificadorFrameworkAbstract;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.cadeia.GerenciadorCadeiaCertificacao;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.cache.CacheX509CertificadoEmMemoria;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.cache.CacheX509LCREmMemoria;
import br.com.seldetra.x509.lcr.cache.UteisCache;
import br.com.seldetra.x509.ocsp.RespostaOCSP;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;
import br.com.seldetra.x509.ocsp.cache.CacheRespostaOCSPEmMemoria;
import br.com.seldetra.x509.verificador.cadeia.VerificadorCadeia;
import br.com.seldetra.x509.verificador.ocsp.VerificadorOCSP;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * <p>
 * 	Permite a verificação das assinaturas CMS e CAdES. Para verificar 
 *  com perfis ADR, é obrigatório informar o documento original.
 * </p>
 * 
 * @see #setPoliticaAssinaturaPadrao(InputStream)
 */
public final class VerificadorAssinaturaBasico extends VerificadorFrameworkAbstract 
{	
	public VerificadorAssinaturaBasico( ) 
	{
		
		this.inicializarPoliticas( );
	}
	
	/**
	 * Constrói um verificador, configurando estratégias de cache 
	 * personalizadas para certificados e LCRs.
	 * 
	 * @param cacheCertificados Cache de certificados.
	 * @param cacheLcr Cache de LCRs.
	 */
	public VerificadorAssinaturaBasico( EstrategiaDeCacheAbstract<String, X509Certificado> cacheCertificados, EstrategiaDeCacheAbstract<String, X509LCR> cacheLcr ) 
	{
		super( cacheCertificados, cacheLcr );
		
		this.inicializarPoliticas(  );
	}

	public VerificadorAssinaturaBasico(GerenciadorCadeiaCertificacao gerenciadorCadeiaCertificacao,
			EstrategiaDeCacheAbstract<String, X509LCR> eCacheX509Lcr) 
	{
		
		super(gerenciadorCadeiaCertificacao, eCacheX509Lcr);
		
		this.inicializarPoliticas();
	}

	/** {@inheritDoc} */
	@Override
	public final void setPoliticaAssinaturaPadrao( InputStream arquivo ) throws ExcecaoSigner 
	{
		try {
			
			byte[] dados = IOUtils.toByteArray( arquivo );
			this.politicaAssinaturaPBAD = new PoliticaAssinaturaCadesParser( dados );
			
		}
		
		catch ( Exception e ) {
			
			throw new ExcecaoCMS( "excecao.signer.cades.configurar.politica.assinatura.padrao", e );
		}
	}

	/**
	 * Verifica se a assinatura passada é válida.
	 * 
	 * @param file Assinatura binária a ser verificada.
	 * 
	 * @see StatusVerificacao
	 */
	@Override
	public final StatusVerificacao verificarAssinatura( FileHandlerOutputStream file ) 
	{
		try
		{
			ContainerCMS bean = new ContainerCMS( file, (FileHandlerOutputStream) null );
			
			return verificarDados( bean, false );
		}

		catch( ExcecaoCMS e )
		{	return getStatusErroEstrutura( PadraoAssinaturaEnum.CMS );	}
	}
		
	/**
	 * Verifica a assinatura do documento original informado.
	 * 
	 * @param file Arquivo com a assinatura.
	 * @param original Documento original a ser comparado com o documento da assinatura.
	 * 
	 * @return StatusVerificacao com as informações de verificação.
	 * 
	 * @see StatusVerificacao
	 */
	public final StatusVerificacao verificarAssinaturaComOriginal( FileHandlerOutputStream file, FileHandlerOutputStream original )
	{
		try
		{			
			ContainerCMS bean = new ContainerCMS( file, original );

			return verificarDados( bean, false );
		}
		
		catch( ExcecaoCMS e ){	return getStatusErroEstrutura( PadraoAssinaturaEnum.CMS );	}
	}
	
	/**
	 * Utilizada para verificar uma assinatura informando os hashes do documento original.
	 * 
	 * @param file Assinatura a ser avaliada.
	 * @param hashesExternos Lista de hashes do documento original.
	 * 
	 * @return Status com as informações sobre a assinatura avaliada.
	 *   
	 * @see StatusVerificacao
	 */
	public final StatusVerificacao verificarAssinaturaComHashes( FileHandlerOutputStream file, List<byte[]> hashesExternos )
	{
		try
		{	
			ContainerCMS bean = new ContainerCMS( file, hashesExternos );

			return verificarDados( bean, true );
		}

		catch( ExcecaoCMS e ){	return getStatusErroEstrutura( PadraoAssinaturaEnum.CMS );	}
	}
	
	
	/* FUNÇÕES PRIVADAS */
	
	/**
	 * Recebe os dados, a assinatura e uma flag informando se está sendo verificada utilizando 
	 * os hashes dos documentos assinados.
	 * 
	 * @param dados Dados para verificação
	 * @param comExterno Flag para verificação com hashes externos.
	 * 
	 * @return StatusVerificacao com as informações de verificação.
	 * 
	 * @see StatusVerificacao
	 */
	private StatusVerificacao verificarDados( ContainerCMS dados, boolean comExterno )
	{	
		this.statusVerificacao = new StatusVerificacao( PadraoAssinaturaEnum.CMS );

		this.gerenciadorCadeia.carregarCertificados( dados.getCertificates() );

		// Coloca as CRLs e OCSPs na cache.
		for ( X509LCR assinante : dados.getCrls() )
			cacheLCRs.put( UteisCache.getChaveLCR( assinante ), assinante );

		for ( RespostaOCSP assinante : dados.getOcspResponses() )
			gerenciadorDeCadeiaELCR.getCacheOCSP().adicionarResposta( assinante );

		try
		{
			for ( AssinaturaCMS assinatura : dados.signers )
				statusVerificacao.addStatusAssinatura( verificarAssinaturaIndividual( dados, assinatura, comExterno ) );
		}
		finally
		{
			if ( dados.contentFile != null )
				dados.contentFile.closeQuietly();
		}

		return statusVerificacao;
	}

	/**
	 * Responsável por identificar o padrão da assinatura e validar a
	 * assinatura principal e suas contra assinaturas.
	 * 
	 * @param container Uma assinatura CMS ou CAdES.
	 * @param assinatura AssinaturaCMS a ser verificada.
	 * @param comExterno Flag para verificação da assinatura com arquivos assinados.
	 * 
	 * @return Status da assinatura avaliada.
	 */
	private StatusAssinaturaAbstract verificarAssinaturaIndividual(ContainerCMS container, AssinaturaCMS assinatura, boolean comExterno) 
	{
		StatusAssinaturaAbstract status;
	
		PoliticaAssinatura politicaVerificar;
		
		if (assinatura.hasNoSigningReferences()) {
			
			status = new StatusAssinaturaSimples(StatusVerificacaoEnum.VALIDO);
			status.setPadraoAssinatura(PadraoAssinaturaEnum.CMS);
			
			/* Validações exclusivas de assinaturas CMS */
			politicaVerificar = this.politicaAssinaturaBasica;
		}
		
		else 
		{
			
			/* Efetua a análise da política de acordo com o padrão ETSI. */
			status = new StatusAssinaturaAvancado(StatusVerificacaoEnum.VALIDO);
			status.setPadraoAssinatura(PadraoAssinaturaEnum.CADES);
	
			/* Verifica se a assinatura CMS possui um atributo contendo uma política de assinatura. Se não for o caso, será utilizada a 
			 * política ETSI (ou a política padrão PBAD em contra-assinaturas). */ 
			SignaturePolicyInfo info = assinatura.getSignaturePolicy();
			
			if ( info != null ) 
			{
				
				if (info.sigPolicyIdentifier.contains("2.16.76.1.7.1.")) 
				{
	
					/* Em contra-assinaturas o verificador utiliza a sua política de assinaturas padrão  */
					if (isContra) {		
						
						politicaVerificar = politicaAssinaturaPBAD;
						
					}
					
					else {
		
						politicaVerificar = getPoliticaAssinatura(info.sigPolicyIdentifier, info.policyDocumentName, status);
						
						/* Para a realização de verificações a partir da política padrão faz-se necessário adicionar um alerta informativo a verificação  */
						if (politicaVerificar == null) {
	
							/* Política não obtida: utiliza a política padrão PBAD  */
							politicaVerificar = politicaAssinaturaPBAD;
	
							setStatus("alerta.assinatura.politica.assinatura.obter", status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA, politicaAssinaturaPBAD.getPerfil() + " " + politicaAssinaturaPBAD.getVersao());
						}
					}
				}
			
				else {
					
					// OID fora do ramo PBAD: utiliza a política ETSI
					politicaVerificar = this.politicaAssinaturaETSI;
				}
			}
			
			else 
			{
				if( isContra )
					politicaVerificar = politicaAssinaturaPBAD;
				else
					politicaVerificar = this.politicaAssinaturaETSI;
			}
			
			/* Especifica a política que foi utilizada nas validações de acordo com o padrão ETSI */
			((StatusAssinaturaAvancado) status).setStatusPoliticaAssinatura(this.getStatusPoliticaAssinatura(politicaVerificar));
		}
		
		/* Na verificação com hashes externos a lista de hashes não pode estar vazia. */
		if (comExterno && container.externalDigests.isEmpty())
			setStatus("erro.assinatura.lista.hashes.invalida", status, null, StatusVerificacaoEnum.INVALIDO);

		/* O perfil ADR-A do CAdES exige o documento original */
		if (politicaVerificar.getPadrao() == Padrao.CADES && politicaVerificar.getPerfil() == Perfil.ADRA) {
			if (container.contentFile == null) 
			{
				setStatus("erro.assinatura.adra.sem.documento.original", status, null, StatusVerificacaoEnum.INVALIDO);
			}
		}
				
		/* Obtém o certificado para realizar a validação da cadeia da assinatura. */
		X509Certificado lSigner;
		
		// Somente é verificada a cadeia se o certificado não for nulo
		if ((lSigner = obterCertificadoAssinante(assinatura, politicaVerificar.getInformacaoCertificado())) == null)
			setStatusCadeiaAusente(status, "erro.cadeia.invalida.certificado.ausente", false);

		/* Chamada das verificações básicas dos atributos */
		executarVerificacoesBasicas( status, container, assinatura, politicaVerificar );
		
		/* Chamadas dos verificadores de carimbos de tempo */
		executarVerificacoesComplementares( status, container, assinatura, politicaVerificar );
		
		/* Obtém a data de referência da assinatura. */
		if( politicaVerificar.getPadrao() != Padrao.PDF && politicaVerificar.getPadrao() != Padrao.PADES ) 
			getDataDeReferencia( status, politicaVerificar, assinatura.countersigned );

		/* Verificações dos valores e referências de certificados e de revogação, e preparação da verificação da cadeia */
		this.verificarCadeiaCertificados(status, container, assinatura, politicaVerificar );

		/* Verificar se o algoritmo utilizado na assinatura é um algoritmo válido. */
		if ( lSigner != null && (politicaVerificar.getPadrao() == Padrao.CADES || politicaVerificar.getPadrao() == Padrao.PADES) )
			this.verificarRestricoesAlgoritmos((StatusAssinaturaAvancado) status, politicaVerificar, lSigner);

		/* Verificar se a politica utilizada na assinatura está contida no repositorio de politicas  */
		if ( politicaVerificar.getPadrao() == Padrao.CADES 
			 && politicaVerificar.getPerfil().isPBAD() 
			 && politicaVerificar!=this.politicaAssinaturaPBAD )
			this.validarPoliticaAssinatura((StatusAssinaturaAvancado) status, politicaVerificar );
		
		/* Verifica a cadeia de certificados. */
		if ( lSigner != null && this.verificadorCadeia != null )
			this.verificadorCadeia.verificarCadeia(lSigner, politicaVerificar );
		
		PoliticaAssinatura politicaPadrao = politicaAssinaturaPBAD;
		
		for ( AssinaturaCMS item : assinatura.counterSignatures ) 
		{
			if(politicaVerificar.getPerfil().isPBAD()) 
			{	
				isContra = true;
				politicaAssinaturaPBAD = politicaVerificar;
			}
			
			try
			{
				status.addStatusContraAssinatura( this.verificarAssinaturaIndividual( container, item, comExterno ) );
			}
			finally
			{
				isContra = false;
				politicaAssinaturaPBAD = politicaPadrao;
			}
		}
		
		analisarContras(status);
		
		return status;
	}

	private void executarVerificacoesComplementares( StatusAssinaturaAbstract status, ContainerCMS container, AssinaturaCMS assinatura, PoliticaAssinatura politicaVerificar )
	{
		new SignatureTimestampValidator( status, container, assinatura, politicaVerificar, this.gerenciadorDeCadeiaELCR, this.contextoVerificacao ).verificar();

		/* Verificação do carimbo de tempo presente no atributo identificado pelo OID id-aa-ets-escTimeStamp */
		new EscTimeStampCheck( status, container, assinatura, politicaVerificar, this.gerenciadorDeCadeiaELCR, this.contextoVerificacao ).verificar();

		/* Verificando o hash da assinatura inclusa no atributo de referencia de um signature TimeStamp. */
		if( !politicaVerificar.getPerfil().isETSI() )
			new TimestampContentHasher( status, container, assinatura, politicaVerificar, this.gerenciadorDeCadeiaELCR, this.contextoVerificacao ).verificar();
		
		else
			new TimestampAtsVerifier( status, container, assinatura, politicaVerificar, this.gerenciadorDeCadeiaELCR, this.contextoVerificacao ).verificar();
	}
	
	private void verificarCadeiaCertificados( StatusAssinaturaAbstract status, ContainerCMS container, AssinaturaCMS assinatura, PoliticaAssinatura politicaVerificar)
	{
		this.verificadorCadeia = new VerificacaoCadeia( status, this.contextoVerificacao );

		try
		{
			// Atributos nao assinados que sao diferentes de carimbo.
			CertValuesVerifier certValueVerificador = new CertValuesVerifier(status, container, assinatura, politicaVerificar, this.gerenciadorDeCadeiaELCR );

			certValueVerificador.verificar();

			List<X509Certificado> certificados = certValueVerificador.certificados;

			/* Verificação das referencias aos certificados. */
			CertificateRefsVerifier certRefsVerificador = new CertificateRefsVerifier(status, container, assinatura, politicaVerificar);
			certRefsVerificador.certificados = new ArrayList<X509Certificado>(certificados);
			certRefsVerificador.verificar();

			/* Verificador do atributo revocationValues */
			RevocationValuesValidator revocationValueVerificador = new RevocationValuesValidator(status, container, assinatura, politicaVerificar, this.gerenciadorDeCadeiaELCR );
			revocationValueVerificador.certificados = new ArrayList<X509Certificado>(certificados);
			revocationValueVerificador.verificar();

			List<X509LCR> lcrs = revocationValueVerificador.lcrs;
			RespostaOCSPBasica ocspResponse = revocationValueVerificador.ocspResponse;

			/* Verificador do atributo revocationRefs */
			RevocationRefsValidator verificadorRefRevogacao = new RevocationRefsValidator(status, container, assinatura, politicaVerificar );
			verificadorRefRevogacao.lcrs = new ArrayList<X509LCR>(lcrs);
			verificadorRefRevogacao.ocspResponse = ocspResponse;
			verificadorRefRevogacao.verificar();

			if ( contextoVerificacao.isVerificarCadeia() ) 
			{
				CacheX509LCREmMemoria cacheLCR = new CacheX509LCREmMemoria( lcrs );
				CacheX509CertificadoEmMemoria cacheCertificado = new CacheX509CertificadoEmMemoria( certificados );
				VerificadorCadeia verificadorCadeia = new VerificadorCadeia( cacheLCR, cacheCertificado );
				
				verificadorCadeia.setBaixador(this.gerenciadorDeCadeiaELCR.getBaixadorLCR());

				if ( ocspResponse != null ) {
					CacheRespostaOCSPEmMemoria cacheOCSP = new CacheRespostaOCSPEmMemoria();
					cacheOCSP.adicionarResposta( ocspResponse );
					verificadorCadeia.setVerificadorOCSP( new VerificadorOCSP( cacheOCSP, null ) );
				}

				verificadorCadeia.setACsNaoConfiaveis( this.contextoVerificacao.getAcNaoConfiaveis() );
				verificadorCadeia.setConfiaveis( this.contextoVerificacao.getConfiaveis() );
				verificadorCadeia.setACsConfiaveis( this.contextoVerificacao.getACsConfiaveis() );
				verificadorCadeia.setValidarRevogacao( this.contextoVerificacao.isVerificarRevogacao() );
				verificadorCadeia.setObterCertificadosPorAIA( false );
				lcrs.clear();
				certificados.clear();

				this.verificadorCadeia.setVerificador(verificadorCadeia);
				this.verificadorCadeia.setDataCertificada(this.dataCertificada);
				this.verificadorCadeia.setDataDeclarada(status.getDataInstanteAssinatura()); 
			}
		}

		catch (Exception e)
		{	setStatus("erro.assinatura.invalida.estrutura", status, null, StatusVerificacaoEnum.INVALIDO);
			this.verificadorCadeia = null;
		}
	}
	
	private void executarVerificacoesBasicas( StatusAssinaturaAbstract status, ContainerCMS container, AssinaturaCMS assinatura, PoliticaAssinatura politica )
	{
		try
		{
			/* Verificação do ContentType */
			new ContentTypeCheck(status, container, assinatura, politica ).verificar();

			/* Verificando a integridade do atributo  */
			new IntegridadeAssinatura(status, container, assinatura, politica ).verificar();
			
			/* Verificação da checagem do sigPolicyID */
			SigPolicyIdValidator politicaCheck = new SigPolicyIdValidator(status, container, assinatura, politica );
			politicaCheck.presente = this.isContra;
			politicaCheck.verificar();
			
			/* Verificar o atributo signingTime. */
			new SigningTimeCheck(status, container, assinatura, politica ).verificar();
			
			/* Verifica a existência do comentário */
			new CommentVerifier(status, container, assinatura, politica ).verificar();

			/* Verificação da checagem do byfAssinaturaInfo */
			new PbadInfoValidator(status, container, assinatura, politica ).verificar();
			
			/* Verificação da checagem do etsiAssinaturaInfo */
			new EtsiInfoValidator(status, container, assinatura, politica ).verificar();

			/* Verificação da checagem do byfTipoCompromisso */
			new TipoCompromissoCheck(status, container, assinatura, politica ).verificar();

			/* Verificação da checagem do byfNomeArquivo */
			new NomeArquivoCheck(status, container, assinatura, politica ).verificar();

			/* Verificação da checagem do NomeCMS */
			new NomeArquivoCms(status, container, assinatura, politica ).verificar();

			/* Verificação do atributo signingCertificate 1.*/
			new SigningCertificateV1Check(status, container, assinatura, politica ).verificar();

			/* Verificação do atributo signingCertificate 2.*/
			new SigningCertificateV2Check(status, container, assinatura, politica ).verificar();
		}
		
		catch ( Exception ex ){	setStatus("erro.assinatura.invalida.atributos.assinados", status, null, StatusVerificacaoEnum.INVALIDO);	}
	}

	/**
	 * Obtém e define o certificado que verificou a assinatura corrente. Se o 
	 * certificado for encontrado no próprio arquivo, este será retornado. Se não, o verificador 
	 * tentará encontrar o certificado no seu repositório, com base no issuer e no serial number 
	 * do atributo signedAttributes.
	 * 
	 * @param assinatura Assinatura da qual será obtido o certificado.
	 * @param informacaoCertificado Informação de certificado exigida pela política.
	 * 
	 * @return Certificado assinante encontrado
	 */
	private X509Certificado obterCertificadoAssinante(AssinaturaCMS assinatura, InformacaoCertificado informacaoCertificado)
	{
		X509Certificado aux = assinatura.certificate;

		/* Obtém o certificado diretamente da assinatura. */
		if (aux == null && InformacaoCertificado.none.equals(informacaoCertificado)) {

			aux = assinatura.findCertificate(new HashSet(assinatura.getCertificates()));
			assinatura.certificate = aux;
		}

		/* Obtém o certificado do repositório standard. */
		if ((aux == null) && repositorio != null){
			
			try{

				aux = assinatura.findCertificate(new HashSet(repositorio.getTodosCertificados()));
				assinatura.certificate = aux;
			}
			
			catch(Exception e){	}
		}

		return aux;
	}

	/* Inicializa as políticas básica, ETSI e PBAD padrão. */
	private void inicializarPoliticas(){
		
		try
		{
			this.politicaAssinaturaBasica = new BasicSignaturePolicy(null);
			
			this.politicaAssinaturaETSI = new PoliticaCadesBLegada();
			
			this.politicaAssinaturaPBAD = new PoliticaAssinaturaAdrbPadrao();
		}
		
		catch(Exception e){	}
		
	}	
}
