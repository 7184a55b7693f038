/*
 * Decodes a signed list of accepted signature policies for the PDF standard and checks that list's
 * integrity. The constructor passes the raw bytes to the base class. parse decodes the ASN.1 list
 * and records the next-update date. It then makes sure a policy downloader exists, using a
 * file-backed cache and falling back to an in-memory one, and has carregarPoliticas turn each
 * entry into an InformacoesPolitica. verificarIntegridade checks the list's signature against
 * supplied original bytes on its first call and keeps the result in the inherited verificado and
 * status fields.
 */
package br.com.seldetra.signer.pades.lpa;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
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
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.TimeRange;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.VerificadorFrameworkCades;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.ListaPoliticas;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.EntradaPolitica;
import org.bouncycastle.asn1.ASN1Primitive;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.List;

/**
 * Estrutura de dados que permite obter informações específicas da LPA.
 */
public class LPAPAdES extends LPA {

	/**
	 * Construtor
	 * 
	 * @param bytesLPA
	 * @throws ExcecaoLPA Lançada em caso de erro ao se processar a LPA.
	 */
	public LPAPAdES(byte[] bytesLPA) throws ExcecaoLPA {
		super(bytesLPA);		
	}

	@Override
	protected void parse() throws ExcecaoLPA {
		// padrao must be set before the downloader is built, because CachePAEmArquivo receives it.
		padrao = Padrao.PADES;
		try {
			// Any decoding or mapping error here, or later in this block, reaches the outer catch
			// and is rethrown as ExcecaoLPA.
			ListaPoliticas estruturaLPA = ListaPoliticas.fromObject(ASN1Primitive.fromByteArray(bytesLPA));
			proximaAtualizacao = estruturaLPA.proximaAtualizacao.getDate();
			// A downloader is only created when none is set yet, so an existing one is kept.
			if (baixadorDePA == null) {
				try {
					// If constructing the file-backed cache throws anything, the in-memory cache
					// is used instead, so a cache problem never aborts parsing.
					baixadorDePA = new BaixadorDePA((EstrategiaDeCacheAbstract) new CachePAEmArquivo(padrao));
				} catch (Exception futuramente) {
					baixadorDePA = new BaixadorDePA((EstrategiaDeCacheAbstract) new CachePAEmMemoria());
				}
			}
			carregarPoliticas(estruturaLPA.politicas);
		} catch (Exception e) {
			throw new ExcecaoLPA("excecao.signer.pades.estrutura.lpa", e);	
		}
	}
	
	/**
	 * Carrega as informações das políticas contidas na LPA, ignorando as que falharem.
	 * 
	 * @param listaPoliticas Políticas da LPA.
	 */
	private void carregarPoliticas(List<EntradaPolitica> listaPoliticas) {
		// Each entry is read inside its own try. An entry missing its validity, start time or OID,
		// or with an unreadable hash algorithm, is silently dropped and the loop moves on. The
		// result can therefore hold fewer policies than the list, and none for an empty list.
		for(EntradaPolitica politicaLPA : listaPoliticas) {
			try {
				InformacoesPolitica informacaoPolitica = new InformacoesPolitica();

				//Carregando informação de validade
				TimeRange validade = politicaLPA.validade;
				// The start time is required, while the end date, revocation date, URL and hash
				// are each optional and left unset when absent.
				informacaoPolitica.setInicioValidade(validade.startTime.getDate());
				if(validade.endTime != null)
					informacaoPolitica.setFimValidade(validade.endTime.getDate());

				if(politicaLPA.dataRevogacao != null)
					informacaoPolitica.setDataRevogacao(politicaLPA.dataRevogacao.getDate());

				informacaoPolitica.setOidPolitica(politicaLPA.oidPolitica.getId());

				if(politicaLPA.urlPolitica != null)
					informacaoPolitica.setUrlPublicacaoPolitica(politicaLPA.urlPolitica.getString());

				// The hash algorithm and hash value are set together, so a record has either both
				// or neither.
				if(politicaLPA.hashPolitica != null) {
					informacaoPolitica.setAlgoritmoHashArquivoPolitica(
						AlgoritmoHash.getAlgoritmo(politicaLPA.hashPolitica.getHashAlgorithm().getAlgorithm().getId()));
					informacaoPolitica.setHashArquivoPolitica(politicaLPA.hashPolitica.getHashValue().getOctets());
				}
				// A record is added only after all its fields have been read, so a partly filled
				// entry is never stored.
				addInformacaoPolitica(informacaoPolitica);
			} catch (Exception tentarProximo) { }
		}
	}
	
	/**
	 * Cria as informações de uma política da LPA.
	 * 
	 * @param politicaLPA Política da LPA.
	 * @return Informações da política.
	 * @throws ParseException
	 * @throws ExcecaoPoliticaAssinatura
	 * @throws MalformedURLException
	 */
	private static InformacoesPolitica criarInformacoesPolitica(EntradaPolitica politicaLPA) 
			throws ParseException, ExcecaoPoliticaAssinatura, MalformedURLException {
		// Performs the same field mapping as carregarPoliticas, but lets any failure propagate to
		// the caller instead of skipping the entry.
		InformacoesPolitica informacaoPolitica = new InformacoesPolitica();

		//Carregando informação de validade
		TimeRange validade = politicaLPA.validade;
		informacaoPolitica.setInicioValidade(validade.startTime.getDate());
		if(validade.endTime != null)
			informacaoPolitica.setFimValidade(validade.endTime.getDate());
		
		if(politicaLPA.dataRevogacao != null)
			informacaoPolitica.setDataRevogacao(politicaLPA.dataRevogacao.getDate());
		
		informacaoPolitica.setOidPolitica(politicaLPA.oidPolitica.getId());
		
		if(politicaLPA.urlPolitica != null)
			informacaoPolitica.setUrlPublicacaoPolitica(politicaLPA.urlPolitica.getString());
			
		if(politicaLPA.hashPolitica != null) { 
			informacaoPolitica.setAlgoritmoHashArquivoPolitica(
				AlgoritmoHash.getAlgoritmo(politicaLPA.hashPolitica.getHashAlgorithm().getAlgorithm().getId()));
			informacaoPolitica.setHashArquivoPolitica(politicaLPA.hashPolitica.getHashValue().getOctets());
		}
		return informacaoPolitica;
	}

	@Override
	public StatusAssinaturaAbstract verificarIntegridade(byte[] arquivoOriginal) {
		// Verification runs only on the first call, and later calls return the cached status
		// whatever arquivoOriginal they pass.
		if(verificado == false) {
			VerificadorFrameworkCades verificador = new VerificadorFrameworkCades();
			// Chain and revocation checks are turned off, so only the signature over the original
			// bytes is evaluated.
			verificador.setVerificarCadeia(false);
			verificador.setVerificarRevogacao(false);
			try {
				FileHandlerOutputStream bytesAssinatura = UteisIO.getFileHandlerOutputStream(this.getBytesLPA());
				FileHandlerOutputStream bytesOriginais = UteisIO.getFileHandlerOutputStream(arquivoOriginal);
				// The flag is set before verifying, so if verification throws, later calls do not
				// retry and return the INVALIDO status built in the catch.
				verificado = true;
				StatusVerificacao statusVerificacao = verificador.verificarAssinaturaComOriginal(bytesOriginais, bytesAssinatura);
				// Only the first signature's status is kept, and the status is null when the
				// verifier reports no signatures.
				status = !statusVerificacao.getStatusAssinaturas().isEmpty() ? statusVerificacao.getStatusAssinaturas().get(0) : null;
			} catch (Exception e) {
				// Any failure in wrapping the streams or verifying is reported as an INVALIDO
				// status carrying a single error key.
				status = new StatusAssinaturaSimples(StatusVerificacaoEnum.INVALIDO);
				status.getListaErros().add(new ChaveDescricao("alerta.assinatura.lpa.obter", "Não foi possível obter a LPA.", new Object[0]));
			}
		}
		return status;
	}
	
}
