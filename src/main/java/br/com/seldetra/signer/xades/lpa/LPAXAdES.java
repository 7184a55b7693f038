/*
 * Loads a XAdES list of approved signature policies from its XML bytes and checks that list's own
 * signature. parse unmarshals the bytes with JAXB and records the next-update time. It then makes
 * sure a policy downloader exists and turns each PolicyInfo entry into an InformacoesPolitica
 * registered through addInformacaoPolitica. verificarIntegridade verifies the list once and keeps
 * the first signature status, which later calls return. The fields padrao, proximaAtualizacao,
 * baixadorDePA, verificado and status are inherited state shared by these steps.
 */
package br.com.seldetra.signer.xades.lpa;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaSimples;
import br.com.seldetra.comuns.status.StatusVerificacao;
import br.com.seldetra.comuns.status.base.ChaveDescricao;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.lpa.InformacoesPolitica;
import br.com.seldetra.signer.base.lpa.LPA;
import br.com.seldetra.signer.base.lpa.excecoes.ExcecaoLPA;
import br.com.seldetra.signer.base.politica.BaixadorDePA;
import br.com.seldetra.signer.base.politica.cache.CachePAEmArquivo;
import br.com.seldetra.signer.base.politica.cache.CachePAEmMemoria;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.JaxbHelper;
import br.com.seldetra.signer.xml.verificacao.Verificador;
import br.com.seldetra.signer.xml.schema.ApprovedSignaturePoliciesListType;
import br.com.seldetra.signer.xml.schema.DigestType;
import br.com.seldetra.signer.xml.schema.PolicyDigestAndURIType;
import br.com.seldetra.signer.xml.schema.PolicyInfoType;
import br.com.seldetra.signer.xml.schema.SigningPeriodType;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

public class LPAXAdES extends LPA {

	// Propriedades do objeto.
	private ApprovedSignaturePoliciesListType politicas;
	
	/**
	 * Inicializar a LPA XAdES a partir dos seus bytes.
	 * @param bytesLPA
	 * @throws ExcecaoLPA 
	 */
	public LPAXAdES(byte[] bytesLPA) throws ExcecaoLPA {
		super(bytesLPA);
	}
	
	/**
	 * Sets padrao first so that the file cache built below is created for the XADES standard.
	 * Failures in unmarshalling, date parsing or cache setup are wrapped in ExcecaoLPA under the
	 * structure key. Failures inside a single policy entry are not wrapped, because
	 * adicionarInformacoesPolitica catches them itself.
	 */
	@Override
	protected void parse() throws ExcecaoLPA {
		
		padrao = Padrao.XADES; 
		
		try {
			// The return value is discarded; only the call is made before the static unmarshal.
			JaxbHelper.getInstance();
			politicas = JaxbHelper.unmarshalStream(new ByteArrayInputStream(bytesLPA), ApprovedSignaturePoliciesListType.class);
			
			// Adicionar a data de atualização.
			proximaAtualizacao = DatatypeConverter.parseDateTime(politicas.getNextUpdate()).getTime();
			
			// A downloader is built only when none is set yet, so one already present is kept. A
			// file-backed policy cache is tried first. If building it throws anything, an
			// in-memory cache is used instead, so parsing continues without the file cache.
			if (baixadorDePA == null) {
				try {
					baixadorDePA = new BaixadorDePA(new CachePAEmArquivo(padrao));
				} catch (Exception e) {
					baixadorDePA = new BaixadorDePA(new CachePAEmMemoria());
				}
			}
			
			adicionarInformacoesPolitica(politicas.getPolicyInfo());
			
		} catch (Exception e) {
			throw new ExcecaoLPA("excecao.signer.lpa.xades.estrutura", e);
		}
	}
	
	/**
	 * Start date is required; end date, revocation date, URI and digest are set only when present.
	 * An entry that throws at any step is dropped without a trace and the loop moves on, so one
	 * bad entry does not block the rest. For example, an entry missing NotBefore or the OID is
	 * dropped this way.
	 */
	private void adicionarInformacoesPolitica(List<PolicyInfoType> politicas) {
		for (PolicyInfoType politica : politicas) {
			try {
				InformacoesPolitica ipAtual = new InformacoesPolitica();
				
				SigningPeriodType periodoValidade = politica.getSigningPeriod();
				
				ipAtual.setInicioValidade(DatatypeConverter.parseDateTime(periodoValidade.getNotBefore()).getTime());
				if (periodoValidade.getNotAfter() != null) {
					ipAtual.setFimValidade(DatatypeConverter.parseDateTime(periodoValidade.getNotAfter()).getTime());
				}
				if (politica.getRevocationDate() != null) {
					ipAtual.setDataRevogacao(DatatypeConverter.parseDateTime(politica.getRevocationDate()).getTime());
				}
	
				// Strips the URN prefix, so "urn:oid:1.2.3" becomes "1.2.3"; a value without the
				// prefix is kept as is.
				String oid = politica.getPolicyOID().getIdentifier().getValue().replace("urn:oid:", "");
				ipAtual.setOidPolitica(oid.intern());
				
				PolicyDigestAndURIType pdau = politica.getPolicyDigestAndURI();
				if (pdau.getPolicyURI() != null) {
					ipAtual.setUrlPublicacaoPolitica(pdau.getPolicyURI().intern());
				}
				
				// The digest is optional. When present, the hash algorithm comes from the
				// DigestMethod URI and the value is decoded from Base64.
				DigestType pd = pdau.getPolicyDigest();
				if (pd != null) {
					ipAtual.setAlgoritmoHashArquivoPolitica(AlgoritmoHash.getAlgoritmoDoURI(pd.getDigestMethod().getAlgorithm()));
					ipAtual.setHashArquivoPolitica(DatatypeConverter.parseBase64Binary(pd.getDigestValue()));
				}
				
				// Runs only after every field above is filled, so an entry that failed part way is
				// not added.
				addInformacaoPolitica(ipAtual);
			} catch (Exception e) {
			}
		}
	}
	
	private static InformacoesPolitica criarInformacaoPolitica(PolicyInfoType politica) throws ExcecaoPoliticaAssinatura, MalformedURLException {
		InformacoesPolitica ipAtual = new InformacoesPolitica();
		
		SigningPeriodType periodoValidade = politica.getSigningPeriod();
		
		ipAtual.setInicioValidade(DatatypeConverter.parseDateTime(periodoValidade.getNotBefore()).getTime());
		if (periodoValidade.getNotAfter() != null) {
			ipAtual.setFimValidade(DatatypeConverter.parseDateTime(periodoValidade.getNotAfter()).getTime());
		}
		if (politica.getRevocationDate() != null) {
			ipAtual.setDataRevogacao(DatatypeConverter.parseDateTime(politica.getRevocationDate()).getTime());
		}

		String oid = politica.getPolicyOID().getIdentifier().getValue().replace("urn:oid:", "");
		ipAtual.setOidPolitica(oid.intern());
		
		PolicyDigestAndURIType pdau = politica.getPolicyDigestAndURI();
		if (pdau.getPolicyURI() != null) {
			ipAtual.setUrlPublicacaoPolitica(pdau.getPolicyURI().intern());
		}
		
		DigestType pd = pdau.getPolicyDigest();
		if (pd != null) {
			ipAtual.setAlgoritmoHashArquivoPolitica(AlgoritmoHash.getAlgoritmoDoURI(pd.getDigestMethod().getAlgorithm()));
			ipAtual.setHashArquivoPolitica(DatatypeConverter.parseBase64Binary(pd.getDigestValue()));
		}
		
		return ipAtual;
	}

	@Override
	public StatusAssinaturaAbstract verificarIntegridade(byte[] LPABase64) {
		if (verificado == false) {
			Verificador verificador = new Verificador();
			StatusVerificacao verificacao;
	
			// Only the signature over the list itself is checked; chain and revocation checks are
			// turned off.
			verificador.setVerificarCadeia(false);
			verificador.setVerificarRevogacao(false);
			try {
				FileHandlerOutputStream documento = UteisIO.getFileHandlerOutputStream(LPABase64);
				// The flag is set before verifying, so a verification that throws still counts as
				// done. Later calls then get the invalid status set in the catch.
				verificado = true;
				verificacao = verificador.verificarAssinatura(documento);
				// Keeps the first signature's status, or null when the document holds no
				// signatures.
				status = verificacao.getStatusAssinaturas().isEmpty() ? null : verificacao.getStatusAssinaturas().get(0);

			} catch (Exception e) {
				// A failure to obtain or verify the LPA gives an invalid result.
				status = new StatusAssinaturaSimples(StatusVerificacaoEnum.INVALIDO);
				status.getListaErros().add(new ChaveDescricao("alerta.assinatura.lpa.obter", "Não foi possível obter a LPA."));
			}
		}
		
		return status;
	}
}
