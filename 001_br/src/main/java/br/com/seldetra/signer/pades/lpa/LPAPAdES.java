/*
 * Decodes a DER-encoded PAdES policy list into policy entries, and checks the list's signature.
 * parse sets the standard, reads the list's version time, ensures a policy downloader exists, and
 * converts each entry. verificarIntegridade checks a detached signature over the list bytes once
 * and keeps the resulting status for later calls.
 */
package br.com.seldetra.signer.pades.lpa;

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
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.EntradaPolitica;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.ListaPoliticas;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.TimeRange;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.VerificadorAssinaturaBasico;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.List;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;

public class LPAPAdES extends LPA {

	public LPAPAdES(byte[] bytesLPA) throws ExcecaoLPA {
		super(bytesLPA);
	}

	@Override
	protected void parse() throws ExcecaoLPA {
		padrao = Padrao.PADES;
		try {
			ListaPoliticas lista = ListaPoliticas.fromObject(ASN1Object.fromByteArray(bytesLPA));
			// The list's version time becomes the next-update date.
			proximaAtualizacao = lista.versao.getDate();
			// A downloader already set is kept. Otherwise a file-backed cache is tried first, and
			// if building it throws, a memory cache is used instead.
			if (this.baixadorDePA == null) {
				try {
					this.baixadorDePA = new BaixadorDePA(new CachePAEmArquivo(this.padrao));
				} catch (Exception e) {
					this.baixadorDePA = new BaixadorDePA(new CachePAEmMemoria());
				}
			}
			addPoliticas(lista.politicas);
		} catch (Exception e) {
			// Any decoding failure, including bytes that are not valid ASN.1, is wrapped under the
			// PAdES structure key.
			throw new ExcecaoLPA("excecao.signer.pades.estrutura.lpa", e);
		}
	}

	private void addPoliticas(List<EntradaPolitica> politicas) {
		// Each entry is converted on its own. An entry that throws is dropped and the rest still
		// load, so one bad entry never fails parse.
		for (EntradaPolitica item : politicas) {
			try {
				InformacoesPolitica informacoesPolitica = extrairPolitica(item);
				this.addInformacaoPolitica(informacoesPolitica);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Start of validity is always copied. End of validity, revocation date, URL and hash are set
	 * only when present in the entry.
	 */
	private static InformacoesPolitica extrairPolitica(EntradaPolitica item)
			throws ParseException, ExcecaoPoliticaAssinatura, MalformedURLException {
		InformacoesPolitica politica = new InformacoesPolitica();
		TimeRange tempo = item.validade;
		politica.setInicioValidade(tempo.startTime.getDate());
		DERGeneralizedTime fimValidade = tempo.endTime;
		if (fimValidade != null) {
			politica.setFimValidade(fimValidade.getDate());
		}
		Time dataRevogacao = item.dataRevogacao;
		if (dataRevogacao != null) {
			politica.setDataRevogacao(dataRevogacao.getDate());
		}
		politica.setOidPolitica(item.oidPolitica.getId());
		DERIA5String url = item.urlPolitica;
		if (url != null) {
			politica.setUrlPublicacaoPolitica(url.getString());
		}
		OtherHashAlgAndValue informacaoHashArquivoPolitica = item.hashPolitica;
		if (informacaoHashArquivoPolitica != null) {
			// The hash algorithm is resolved from its OID string, and the hash value is kept as
			// raw octets.
			politica.setAlgoritmoHashArquivoPolitica(
					AlgoritmoHash.getAlgoritmo(informacaoHashArquivoPolitica.getHashAlgorithm().getAlgorithm().getId()));
			politica.setHashArquivoPolitica(informacaoHashArquivoPolitica.getHashValue().getOctets());
		}
		return politica;
	}

	@Override
	public StatusAssinaturaAbstract verificarIntegridade(byte[] assinatura) {
		// After the first completed attempt, later calls return the stored status whatever
		// signature bytes they pass.
		if (!verificado) {
			VerificadorAssinaturaBasico verificador = new VerificadorAssinaturaBasico();
			// Chain and revocation checks are off, so only the signature's integrity over the list
			// bytes is checked.
			verificador.setVerificarCadeia(false);
			verificador.setVerificarRevogacao(false);
			try {
				FileHandlerOutputStream lpaFHOS = UteisIO.getFileHandlerOutputStream(getBytesLPA());
				FileHandlerOutputStream assinaturaFHOS = UteisIO.getFileHandlerOutputStream(assinatura);
				// The flag is set before verification, so an exception thrown by the check is also
				// kept as the result. An exception while building the streams leaves it false, so
				// the next call tries again.
				verificado = true;
				StatusVerificacao statusVerificacao = verificador.verificarAssinaturaComOriginal(assinaturaFHOS, lpaFHOS);
				// Only the first signature's status is kept, or null if the signature holds none.
				status = statusVerificacao.getStatusAssinaturas().isEmpty() ? null : statusVerificacao.getStatusAssinaturas().get(0);
			} catch (Exception e) {
				status = new StatusAssinaturaSimples(StatusVerificacaoEnum.INVALIDO);
				status.getListaErros().add(new ChaveDescricao("alerta.assinatura.lpa.obter", "Não foi possível obter a LPA."));
			}
		}
		return status;
	}
}
