/*
 * Parses a DER-encoded CAdES policy list into per-policy records of validity, revocation, URL and
 * hash, and checks the list's own signature. The constructor passes the bytes to the LPA base, and
 * parse fills the inherited fields. It reads the next-update date, makes sure a policy downloader
 * exists, then hands the entries to adicionarInformacoesPoliticas. verificarIntegridade runs a
 * signature check at most once per instance and returns the stored status on later calls.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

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
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.List;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Extensão do tipo LPA. Representa a lista de politicas válidas para Cades.
 * 
 * 
 */
public final class LPACades extends LPA {

	/**
	 * Construtor padrão da classe do tipo LPACades.
	 * @param bytesLPA byte[]
	 * @throws ExcecaoLPA
	 */
	private LPACades(final byte[] bytesLPA) throws ExcecaoLPA {
		super(bytesLPA);
	}

	@Override
	protected final void parse() throws ExcecaoLPA {

		padrao = Padrao.CADES;

		try {

			// Any decoding failure here, or later in parse, is wrapped in one ExcecaoLPA carrying
			// the cades structure key.
			final ListaPoliticas listaPoliticas = ListaPoliticas.fromObject(ASN1Primitive.fromByteArray(bytesLPA));

			proximaAtualizacao = listaPoliticas.proximaAtualizacao.getDate();

			// An existing downloader is kept, and a new one is built only when none is set yet.
			if (baixadorDePA == null) {
				try {
					// The file-backed cache for this padrao is preferred. If building it throws,
					// the downloader falls back to an in-memory cache so that parsing can go on.
					baixadorDePA = new BaixadorDePA(new CachePAEmArquivo(padrao));
				} catch (final Exception e) {
					baixadorDePA = new BaixadorDePA(new CachePAEmMemoria());
				}
			}

			adicionarInformacoesPoliticas(listaPoliticas.politicas);

		} catch (final Exception e) {
			throw new ExcecaoLPA("excecao.signer.lpa.cades.estrutura", e);
		}
	}

	/**
	 * Método que adiciona as informações de Política às políticas.
	 * 
	 * @param entradasPolitica
	 *            List<EntradaPolitica>
	 */
	private void adicionarInformacoesPoliticas(final List<EntradaPolitica> entradasPolitica) {

		for (final EntradaPolitica entradaPolitica : entradasPolitica) {

			try {

				final InformacoesPolitica infoPolitica = new InformacoesPolitica();

				final TimeRange timeRange = entradaPolitica.validade;

				infoPolitica.setInicioValidade(timeRange.startTime.getDate());

				final DERGeneralizedTime endTime = timeRange.endTime;

				// End of validity is optional, and when it is absent the record keeps no end date.
				if (endTime != null) {
					infoPolitica.setFimValidade(endTime.getDate());
				}

				final Time dataRevogacao = entradaPolitica.dataRevogacao;

				if (dataRevogacao != null) {
					infoPolitica.setDataRevogacao(dataRevogacao.getDate());
				}

				infoPolitica.setOidPolitica(entradaPolitica.oidPolitica.getId());

				final DERIA5String urlPolitica = entradaPolitica.urlPolitica;

				if (urlPolitica != null) {
					infoPolitica.setUrlPublicacaoPolitica(urlPolitica.getString());
				}

				final OtherHashAlgAndValue hashPolitica = entradaPolitica.hashPolitica;

				// Algorithm and hash value are set together, the algorithm being looked up from
				// the hash's OID, or both are left unset.
				if (hashPolitica != null) {
					infoPolitica.setAlgoritmoHashArquivoPolitica(AlgoritmoHash.getAlgoritmo(hashPolitica.getHashAlgorithm().getAlgorithm().getId()));
					infoPolitica.setHashArquivoPolitica(hashPolitica.getHashValue().getOctets());
				}

				addInformacaoPolitica(infoPolitica);

			} catch (final Exception e) {
				// Any exception for one entry, such as a missing validity range or start time,
				// drops only that entry, and the remaining entries are still added.
				continue;
			}
		}
	}

	/**
	 * Método que cria a informação da politica.
	 * 
	 * @param entradaPolitica
	 *            EntradaPolitica
	 * @throws ParseException
	 * @throws ExcecaoPoliticaAssinatura
	 * @throws MalformedURLException
	 */
	private static InformacoesPolitica criarInformacaoPolitica(final EntradaPolitica entradaPolitica) throws ParseException, ExcecaoPoliticaAssinatura, MalformedURLException {
		final InformacoesPolitica informacoesPolitica = new InformacoesPolitica();

		final TimeRange timeRange = entradaPolitica.validade;

		informacoesPolitica.setInicioValidade(timeRange.startTime.getDate());

		final DERGeneralizedTime endTime = timeRange.endTime;

		if (endTime != null) {
			informacoesPolitica.setFimValidade(endTime.getDate());
		}

		final Time dataRevogacao = entradaPolitica.dataRevogacao;

		if (dataRevogacao != null) {
			informacoesPolitica.setDataRevogacao(dataRevogacao.getDate());
		}

		informacoesPolitica.setOidPolitica(entradaPolitica.oidPolitica.getId());

		final DERIA5String urlPolitica = entradaPolitica.urlPolitica;

		if (urlPolitica != null) {
			informacoesPolitica.setUrlPublicacaoPolitica(urlPolitica.getString());
		}

		final OtherHashAlgAndValue hashPolitica = entradaPolitica.hashPolitica;

		if (hashPolitica != null) {
			informacoesPolitica.setAlgoritmoHashArquivoPolitica(AlgoritmoHash.getAlgoritmo(hashPolitica.getHashAlgorithm().getAlgorithm().getId()));
			informacoesPolitica.setHashArquivoPolitica(hashPolitica.getHashValue().getOctets());
		}

		return informacoesPolitica;
	}

	@Override
	public final StatusAssinaturaAbstract verificarIntegridade(final byte[] originais) {

		// Verification happens once, so later calls return the stored status even if different
		// originals are passed.
		if (!verificado) {

			final VerificadorAssinaturaBasico verificador = new VerificadorAssinaturaBasico();
			// Chain and revocation checks are switched off, so only the signature over the LPA
			// bytes is checked against the originals.
			verificador.setVerificarCadeia(false);
			verificador.setVerificarRevogacao(false);

			try {

				final FileHandlerOutputStream file = UteisIO.getFileHandlerOutputStream(getBytesLPA());
				final FileHandlerOutputStream originaisFH = UteisIO.getFileHandlerOutputStream(originais);

				// The flag is set only after both streams are built. A failure while building them
				// leaves it false, so the next call retries. A failure inside the verifier is
				// stored as the invalid status below.
				verificado = true;

				final StatusVerificacao retorno = verificador.verificarAssinaturaComOriginal(originaisFH, file);

				// Only the first signature's status is kept, and a result with no signatures
				// stores null.
				if (!retorno.getStatusAssinaturas().isEmpty()) {
					status = retorno.getStatusAssinaturas().get(0);
				} else {
					status = null;
				}

			} catch (final Exception t) {

				// Errors become an INVALID status with an alert key instead of an exception.
				status = new StatusAssinaturaSimples(StatusVerificacaoEnum.INVALIDO);
				status.getListaErros().add(new ChaveDescricao("alerta.assinatura.lpa.obter", "Não foi possível obter a LPA."));

			}

		}

		return status;
	}
}
