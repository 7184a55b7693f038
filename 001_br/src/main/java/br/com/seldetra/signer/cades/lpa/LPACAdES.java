package br.com.seldetra.signer.cades.lpa;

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
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CmsMessages;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.VerificadorCMSBasico;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.PoliticaLPA;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.TimePeriod;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.TimedEntries;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.List;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;

/**
 * Objeto que lê uma LPA do padrão CAdES para determinar seu respectivo status e seus dados.
 *
 */
public class LPACAdES extends LPA {

	/**
	 * Construtor que recebe o array de bytes referente a LPA.
	 * @param bytesLPA {@linkplain byte[]}
	 * @throws ExcecaoLPA
	 */
	public LPACAdES(byte[] bytesLPA) throws ExcecaoLPA {

		super(bytesLPA);
	}

	@Override
	protected void parse() throws ExcecaoLPA {

		padrao = Padrao.CADES;

		try {

			ASN1Object objetoASN = ASN1Object.fromByteArray(bytesLPA);

			TimedEntries timedEntries;

			if ((Object) objetoASN instanceof TimedEntries) {

				timedEntries = (TimedEntries) (Object) objetoASN;
			}
			else if (objetoASN instanceof ASN1Sequence) {

				timedEntries = new TimedEntries((ASN1Sequence) objetoASN);
			}
			else {

				throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString(
						"excecao.signer.cades.instaciaObjeto.desconhecido", objetoASN.getClass().toString()));
			}

			//Atualização da LPA
			proximaAtualizacao = timedEntries.time.getDate();

			//Instanciando o baixador de PA
			if (baixadorDePA == null) {

				try {

					baixadorDePA = new BaixadorDePA(new CachePAEmArquivo(padrao));
				}
				catch (Exception e) {

					//Não foi possível instanciar o cache que utiliza o sistema de arquivos
					baixadorDePA = new BaixadorDePA(new CachePAEmMemoria());
				}
			}

			//Lendo a lista de informações de política
			lerInformacoesPoliticas(timedEntries.entries);
		}
		catch (Exception e) {

			throw new ExcecaoLPA("excecao.signer.lpa.cades.estrutura", e);
		}
	}

	//Lendo todos os objetos do tipo TimeEntry para extrair as informações de política contidas
	private void lerInformacoesPoliticas(List<PoliticaLPA> entradas) {

		for (PoliticaLPA entrada : entradas) {

			try {

				InformacoesPolitica informacoesPolitica = new InformacoesPolitica();

				//Validade da política
				TimePeriod ds = entrada.algorithm;
				informacoesPolitica.setInicioValidade(ds.notBefore.getDate());

				//Lendo fim da validade
				DERGeneralizedTime dgt = ds.notAfter;

				if (dgt != null) {

					informacoesPolitica.setFimValidade(dgt.getDate());
				}
				//Lendo a data de revogação
				Time tempo = entrada.time;

				if (tempo != null) {

					informacoesPolitica.setDataRevogacao(tempo.getDate());
				}
				//Lendo o OID identificador da política
				informacoesPolitica.setOidPolitica(entrada.identifier.getId());

				//Lendo a URL de publicação da URL para download do Arquivo de Política (PA) de Assinatura
				DERIA5String tString = entrada.uri;

				if (tString != null) {

					informacoesPolitica.setUrlPublicacaoPolitica(tString.getString());
				}
				//Lendo algoritmo de hash e valor o arquivo da política (PA)
				OtherHashAlgAndValue ohaav = entrada.hashAlgAndValue;

				if (ohaav != null) {

					informacoesPolitica.setAlgoritmoHashArquivoPolitica(
							AlgoritmoHash.getAlgoritmo(ohaav.getHashAlgorithm().getAlgorithm().getId()));
					informacoesPolitica.setHashArquivoPolitica(ohaav.getHashValue().getOctets());
				}

				addInformacaoPolitica(informacoesPolitica);
			}
			catch (Exception e) {
			}
		}
	}

	//Lendo as informações de política do padrão CAdES
	@SuppressWarnings("unused")
	private static InformacoesPolitica criarInformacoesPolitica(PoliticaLPA entrada)
			throws ParseException, ExcecaoPoliticaAssinatura, MalformedURLException {

		InformacoesPolitica informacoesPolitica = new InformacoesPolitica();

		//Validade da política
		TimePeriod ds = entrada.algorithm;
		informacoesPolitica.setInicioValidade(ds.notBefore.getDate());

		//Lendo fim da validade
		DERGeneralizedTime dgt = ds.notAfter;

		if (dgt != null) {

			informacoesPolitica.setFimValidade(dgt.getDate());
		}
		//Lendo a data de revogação
		Time tempo = entrada.time;

		if (tempo != null) {

			informacoesPolitica.setDataRevogacao(tempo.getDate());
		}
		//Lendo o OID identificador da política
		informacoesPolitica.setOidPolitica(entrada.identifier.getId());

		//Lendo a URL de publicação da URL para download do Arquivo de Política (PA) de Assinatura
		DERIA5String tString = entrada.uri;

		if (tString != null) {

			informacoesPolitica.setUrlPublicacaoPolitica(tString.getString());
		}
		//Lendo algoritmo de hash e valor o arquivo da política (PA)
		OtherHashAlgAndValue ohaav = entrada.hashAlgAndValue;

		if (ohaav != null) {

			informacoesPolitica.setAlgoritmoHashArquivoPolitica(
					AlgoritmoHash.getAlgoritmo(ohaav.getHashAlgorithm().getAlgorithm().getId()));
			informacoesPolitica.setHashArquivoPolitica(ohaav.getHashValue().getOctets());
		}
		return informacoesPolitica;
	}

	/**
	 * Verifica o estado da LPA de acordo com a assinatura completa da LPA, in natura.
	 * 
	 * @return {@linkplain StatusAssinaturaAbstract}
	 */
	@Override
	public StatusAssinaturaAbstract verificarIntegridade(byte[] lpa) {

		if (!verificado) {

			VerificadorCMSBasico sv = new VerificadorCMSBasico();
			sv.setVerificarCadeia(false); //FIXME definir o comportamento default dos certificados
			sv.setVerificarRevogacao(false); //FIXME definir o comportamento default da revogação de certificados

			try {

				FileHandlerOutputStream bytesOriginais = UteisIO.getFileHandlerOutputStream(getBytesLPA());
				FileHandlerOutputStream bytesAssinaturaIn = UteisIO.getFileHandlerOutputStream(lpa);
				verificado = true;
				StatusVerificacao statusVerificacao = sv.verifyWithOutput(bytesAssinaturaIn, bytesOriginais);
				status = statusVerificacao.getStatusAssinaturas().isEmpty() ? null : (StatusAssinaturaAbstract) statusVerificacao.getStatusAssinaturas().get(0);
			}
			catch (Exception e) {

				status = new StatusAssinaturaSimples(StatusVerificacaoEnum.INVALIDO);
				status.getListaErros().add(new ChaveDescricao("alerta.assinatura.lpa.obter", "Não foi possível obter a LPA."));
			}
		}
		return status;
	}
}
