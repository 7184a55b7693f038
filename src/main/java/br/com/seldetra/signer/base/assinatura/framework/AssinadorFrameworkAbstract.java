package br.com.seldetra.signer.base.assinatura.framework;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.enums.TipoDadosRevogacao;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.x509.certificado.KeyUsage;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSP;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.SuiteAssinatura;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.EnumMap;
import java.util.List;

/**
 * Base abstrata dos assinadores do framework, com a assinatura em duas etapas
 * e as validações comuns de certificado, política e dados de revogação.
 */
public abstract class AssinadorFrameworkAbstract {
  /** Contexto Assinador. Armazena variáveis constantes utilizadas em todas assinaturas. */
  protected ContextoAssinador contextoAssinador;

  /** Conjunto de Políticas. */
  protected EnumMap<Perfil, PoliticaAssinatura> politicas = new EnumMap<Perfil, PoliticaAssinatura>(Perfil.class);
  
  /** Indica se o modo ICP-Brasil está ativo. */
  protected boolean modoICPBrasil;

  /** Construtor Padrão. */
  public AssinadorFrameworkAbstract() {
    contextoAssinador = new ContextoAssinador();
  }

  /**
   * Construtor.
   * 
   * @param contextoAssinador Contexto Assinador. Armazena variáveis constantes utilizadas em todas assinaturas.
   */
  public AssinadorFrameworkAbstract(ContextoAssinador contextoAssinador) {
    // With a null argument, contextoAssinador stays null. Unlike the no-argument constructor, this
    // one builds no default context.
    if (contextoAssinador != null) {
      this.contextoAssinador = contextoAssinador;
    }
  }

  /**
   * Construtor.
   * 
   * @param estrategiaCertificados Cache de certificados.
   * @param estrategiaLCRs Cache de LCRs.
   */
  public AssinadorFrameworkAbstract(EstrategiaDeCacheAbstract<String, X509Certificado> estrategiaCertificados,
                                    EstrategiaDeCacheAbstract<String, X509LCR> estrategiaLCRs) {
    contextoAssinador = new ContextoAssinador(estrategiaCertificados, estrategiaLCRs);
  }

  /**
   * Retorna Contexto Assinador. Armazena variáveis constantes utilizadas em todas assinaturas.
   */
  public ContextoAssinador getContextoAssinador() {
    return contextoAssinador;
  }
  
  /**
   * Define se o modo ICP-Brasil está ativo.
   * 
   * @param modoICPBrasil Flag do modo ICP-Brasil.
   */
  public void setModoICPBrasil(boolean modoICPBrasil) {
    this.modoICPBrasil = modoICPBrasil;
  }
  
  /** @return Retorna a flag do modo ICP-Brasil. */
  public boolean isModoICPBrasil() {
    return this.modoICPBrasil;
  }

  /**
   * Inicializa assinatura. Cria o primeiro estágio do processo de duas etapas.
   * 
   * @param contextoAssinatura Classe com dados da assinatura.
   * @return List byte[] No caso de um documento com 1 assinatura retorna um List byte[] com apenas 1 posicao. No caso de documento com paralelismo retorna n posicoes com o dados a serem assinados.
   * @throws ExcecaoSigner Exceção levantada na ocorrência de alguma falha na execução do método.
   */
  public abstract List<byte[]> inicializarAssinatura(ContextoAssinaturaAbstract contextoAssinatura) throws ExcecaoSigner;

  /**
   * Finaliza assinatura. Cria o segundo estágio do processo em duas etapas.
   * 
   * @param contextoAssinatura Classe com dados da assinatura.
   * @return List InputStream No caso de um documento com 1 assinatura retorna um List InputStream com apenas 1 posicao. No caso de documento com paralelismo retorna n posicoes com o dados a serem
   *         assinados.
   * @throws ExcecaoSigner Exceção levantada na ocorrência de alguma falha na execução do método.
   */
  public abstract List<InputStream> finalizarAssinatura(ContextoAssinaturaAbstract contextoAssinatura) throws ExcecaoSigner;

  /**
   * Valida certificado para assinatura.
   * 
   * @param certificado Certificado para assinatura.
   * @throws ExcecaoSigner Exceção levantada na ocorrência de alguma falha de validação do certificado.
   */
  protected void validarCertificado(X509Certificado certificado) throws ExcecaoSigner {
    //Verifica se certificado não é nulo
    if (certificado == null) {
      throw new ExcecaoSigner("excecao.signer.certificado.ausente");    
    }
    //Valida propriedades do certificado
    if (!(certificado.existeUsoChave(KeyUsage.DIGITAL_SIGNATURE) && certificado.existeUsoChave(KeyUsage.NON_REPUDIATION))) {
      // The certificate needs both digital signature and non-repudiation usage. Either one alone
      // is rejected.
      throw new ExcecaoSigner("excecao.signer.proposito.invalido");
    }
  }

  /**
   * Prepara a assinatura com a política correta.
   * 
   * @param contextoAssinatura Contexto de assinatura.
   * @throws ExcecaoSigner Lançada durante problema na obtenção e processamento da política.
   */
  protected void validarPolitica(ContextoAssinaturaAbstract contextoAssinatura) throws ExcecaoSigner {
    PoliticaAssinatura politicaAssinatura = contextoAssinatura.getPoliticaAssinatura();
    Perfil perfilPolitica = contextoAssinatura.getPerfilPolitica();

    //Verifica perfil de assinatura.
    if (politicaAssinatura == null) {
      // PBAD profiles need an explicit policy. Other profiles take the policy registered in
      // politicas for their profile, and that is null when none was registered.
      if (perfilPolitica.isPBAD()) {
        throw new ExcecaoSigner("excecao.signer.politica.ausente");    
      } else {
        contextoAssinatura.setPoliticaAssinatura(politicas.get(perfilPolitica));
        politicaAssinatura = contextoAssinatura.getPoliticaAssinatura();
      }
    } else {
      // An explicit policy wins: the context profile is replaced by the policy's own profile.
      contextoAssinatura.setPerfilPolitica(politicaAssinatura.getPerfil());
      perfilPolitica = politicaAssinatura.getPerfil();
    }
    
    AlgoritmoHash algoritmoHash;
    if ((algoritmoHash = contextoAssinatura.getAlgoritmoHash()) == null) {
      // With no hash chosen by the caller, PBAD takes it from the policy. Other profiles get a
      // fixed default.
      if (perfilPolitica.isPBAD()) {
        //Verifica se alguma suite de assinatura é compatível com certificado do signatário.
        BigInteger tamanhoChave = BigInteger.valueOf(contextoAssinatura.getCertificado().getTamanhoChave());
        List<SuiteAssinatura> suitesPolitica = politicaAssinatura.getAlgoritmosRestritos();
  
        //Define como algoritmo de assinatura o primeiro compatível.
        for (int contador = 0; contador < suitesPolitica.size(); contador++) {
          // Suites are tried in policy order, and the first whose minimum key size is at most the
          // signer's key size wins. For example, a 2048-bit key skips a suite requiring 4096 and
          // takes the next one requiring 2048.
          SuiteAssinatura suiteAssinatura = suitesPolitica.get(contador);
          if (tamanhoChave.compareTo(suiteAssinatura.getTamanhoChave()) >= 0) {
            contextoAssinatura.setAlgoritmoHash(suiteAssinatura.getAlgoritmoAssinatura().getAlgoritmoHash());
            break;
          }
        }
  
        // Reached when no suite accepts the key size, including when the policy lists no suites.
        if (contextoAssinatura.getAlgoritmoHash() == null) {
          throw new ExcecaoSigner("excecao.signer.algoritmo.ausente");
        }
      //Define o algoritmo padrão conforme o perfil.
      } else {
        // The default is SHA-256 for ETSI profiles and SHA-1 for all others.
        if (perfilPolitica.isETSI()) {
          contextoAssinatura.setAlgoritmoHash(AlgoritmoHash.SHA256);            
        } else {
          contextoAssinatura.setAlgoritmoHash(AlgoritmoHash.SHA1);            
        }
      }
    } else {
      // A hash chosen by the caller is checked against the policy but never replaced.
      validarAlgoritmoPolitica(algoritmoHash, politicaAssinatura);    
    }  
  }

  /**
   * Valida algoritmo com a política de assinatura.
   * 
   * @param algoritmoHash Algoritmo para verificação compatibilidade.
   * @param politicaAssinatura Classe com as informações da política de assinatura.
   * @throws ExcecaoSigner Exceção levantada na ocorrência de algum erro durante o processo.
   */
  protected void validarAlgoritmoPolitica(AlgoritmoHash algoritmoHash, PoliticaAssinatura politicaAssinatura) throws ExcecaoSigner {
    //Verifica Qualificador da Política.
    if (politicaAssinatura == null) {
      throw new ExcecaoSigner("excecao.signer.politica.ausente");
    }
    
    //Verifica algoritmo de hash da assinatura.
    List<SuiteAssinatura> suitesPolitica = politicaAssinatura.getAlgoritmosRestritos();
    // An empty restricted list means the policy sets no restriction, so any hash is accepted.
    if (suitesPolitica.isEmpty()) {
      return;
    }
    
    for (int contador = 0; contador < suitesPolitica.size(); contador++) {      
      SuiteAssinatura suiteAssinatura = suitesPolitica.get(contador);
      // Only the hash part of each suite is compared. Key size is not checked on this path.
      if(suiteAssinatura.getAlgoritmoAssinatura().getAlgoritmoHash().equals(algoritmoHash)){
        return; 
      }
    }
    
    throw new ExcecaoSigner("excecao.signer.algoritmoHashNaoCompativel.politica", algoritmoHash.toString(), politicaAssinatura.toString());

  }
  
  /**
   * Obtém LCR do certificado.
   * 
   * @param contextoAssinatura Classe com dados da assinatura.
   * @throws ExcecaoSigner Exceção levantada na ocorrência de alguma falha na execução do método.
   */
  protected void getCadeiaLCR(ContextoAssinaturaAbstract contextoAssinatura) throws ExcecaoSigner {
    //Para estes perfis não é necessário obter a cadeia nem as LCRs do certificado.
    Perfil perfilPolitica = contextoAssinatura.getPoliticaAssinatura().getPerfil();
    // These profiles need neither the chain nor revocation data. CADEIA below fetches the chain
    // but no revocation data.
    if (perfilPolitica == Perfil.BASICA || perfilPolitica == Perfil.CARIMBO || 
        perfilPolitica == Perfil.ADRB || perfilPolitica == Perfil.ADRT ||
        perfilPolitica == Perfil.ETSI_B || perfilPolitica == Perfil.ETSI_T) {
      return;
    }

    //Obtém cadeia do certificado.
    List<X509Certificado> cadeiaCertificado = contextoAssinador.getCadeia(contextoAssinatura.getCertificado());
    
    //Obtém LC(R)s da cadeia do certificado.
    if (perfilPolitica != Perfil.CADEIA) {
      // This stays null when the required type is LCR or when an OCSP fetch failed without being
      // required.
      RespostaOCSP respostaOCSP = null;
      TipoDadosRevogacao tipoDadosRevogacao = contextoAssinatura.getTipoDadosRevogacao();
      //Obtém resposta OCSP do certificado do usuário somente se a assinatura não for inclusão de LCR.
      if (tipoDadosRevogacao != TipoDadosRevogacao.LCR) {
        try {
          // Element 0 of the returned chain is used as the issuer of the signer's certificate for
          // the OCSP request.
          X509Certificado certificadoEmissor = cadeiaCertificado.get(0);
          respostaOCSP = contextoAssinador.getRespostaOCSP(contextoAssinatura.getCertificado(), certificadoEmissor);
        } catch (ExcecaoSigner excecaoOcsp) {
          //A falha na obtenção do OCSP só é propagada se o tipo exigido for OCSP; caso contrário, segue com LCR.
          if (tipoDadosRevogacao == TipoDadosRevogacao.OCSP) {
            throw excecaoOcsp;
          }
        }
      }
      
      //Adiciona o certificado do assinante no vetor para uso na obtenção do LCR. 
      if (respostaOCSP == null)  {
        // Without an OCSP response, the signer's own certificate is put at the head so its CRL is
        // fetched too. With OCSP, only the chain's CRLs are fetched.
        cadeiaCertificado.add(0, contextoAssinatura.getCertificado());
      }

      //Obtém LCRs do certificado.
      contextoAssinador.getLCRs(cadeiaCertificado);
            
      if (respostaOCSP == null) {   
        // This undoes the insertion above under the same condition, so the chain list ends as
        // getCadeia returned it. Both steps must keep matching conditions.
        cadeiaCertificado.remove(0);
      }
    }
  }
}
