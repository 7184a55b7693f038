package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.signer.base.enums.IdentificadorPolitica;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Utilitarios transformadores de CMS a partir de streams
 */
public final class CmsStreamUtils {

	/**
	 * Inicia o canal de dados do controlador do arquivo
	 * 
	 * @return canal de dados do arquivo.
	 */
	public static FileHandlerOutputStream toFileHandler(InputStream in) throws ExcecaoCMS {
		// Any failure while buffering the stream is rethrown as ExcecaoCMS with the file-handler
		// creation message key.
		try {
			return UteisIO.getFileHandlerOutputStream("bry-cms-", in);
		} catch (Exception e) {
			throw new ExcecaoCMS("excecao.signer.cms.criacao.fileHandler", e);
		}
	}

	/**
	 * Divide o CMS em vários CMS`s, um por assinante
	 */
	private static List<InputStream> splitSignatures(InputStream in) throws ExcecaoCMS {
		AssinaturaCMS cmsSignerInfo;
		// Each output CMS holds one top-level signer, with its own counter-signatures still
		// attached to it.
		ContainerCMS cmsSignedData = new ContainerCMS(in, true);
		List<InputStream> streamList = new ArrayList<>();
		
		for (Iterator it = cmsSignedData.signers.iterator(); it.hasNext(); ) {
			cmsSignerInfo = (AssinaturaCMS) it.next();
			// Each piece gets its signer's hash algorithm plus those of its counter-signers, so
			// every declared digest it needs is listed.
			ContainerCMS cmsSignedData2 = new ContainerCMS();
			cmsSignedData2.addDigestAlgorithm(cmsSignerInfo.getHashAlgorithm());
			for (Iterator it2 = cmsSignerInfo.counterSignatures.iterator 
					(); it2.hasNext();) {
				AssinaturaCMS counter = (AssinaturaCMS) it2.next();
				cmsSignedData2.addDigestAlgorithm(counter.getHashAlgorithm());
			}
			// All certificates and CRLs of the source are copied into every piece, not just the
			// ones that signer uses.
			cmsSignedData2.addCertificates(cmsSignedData.getCertificates());
			cmsSignedData2.addCrls(cmsSignedData.getCrls());
			cmsSignedData2.contentFile = cmsSignedData.contentFile;
			cmsSignedData2.addSigner(cmsSignerInfo);
			// Attached input gives attached pieces that all share the source's content; detached
			// input gives detached pieces.
			if (cmsSignedData2.contentFile != null) {
				streamList.add(cmsSignedData2.buildAttachedSignature(false));
			} else {
				streamList.add(cmsSignedData2.buildDetachedSignature());
			}
		}
		// Files are closed only after the loop, because every piece built above reuses the
		// source's content.
		cmsSignedData.closeFiles();
		return streamList;
	}

	/**
	 * Agrega diversos CMS`s a um CMS v√°lido
	 */
	private static InputStream mergeStreams(List<InputStream> streams) throws ExcecaoCMS {
		ContainerCMS cmsSignedData = new ContainerCMS();
		for (InputStream in : streams) {
			ContainerCMS cmsSignedData2 = new ContainerCMS(in, true);
			// Certificates, CRLs and digest algorithms accumulate across all inputs.
			cmsSignedData.addCertificates(cmsSignedData2
					.getCertificates());
			cmsSignedData.addCrls(cmsSignedData2.getCrls());
			for (AlgoritmoHash digest : new ArrayList<>(
					cmsSignedData2.digestAlgorithms)) {
				cmsSignedData.addDigestAlgorithm(digest);
			}
			// Only the first input that carries content supplies it; content in later inputs is
			// ignored.
			if ((cmsSignedData.contentFile == null)
					&& (cmsSignedData2.contentFile != null)) {
				InputStream is = cmsSignedData2.contentFile
						.getInputStream();
				try {
					// The content is copied into a handler owned by the merged CMS, because the
					// source's files are closed at the end of this iteration.
					cmsSignedData.contentFile = new FileHandlerOutputStream(
							"bry-cms-");
					IOUtils.copyLarge(is, cmsSignedData.contentFile);
				} catch (Exception e) {
					throw new ExcecaoCMS("excecao.signer.cms.estrutura.documento", e);
				}
				IOUtils.closeQuietly(is);
			}
			for (Iterator<AssinaturaCMS> it = cmsSignedData2.signers.iterator(); it
					.hasNext();) {
				cmsSignedData.addSigner(it.next());
			}
			cmsSignedData2.closeFiles();
		}
		// An empty list yields a detached CMS with no signers.
		if (cmsSignedData.contentFile != null) {
			return cmsSignedData.buildAttachedSignature(true);
		} else {
			return cmsSignedData.buildDetachedSignature();
		}
	}

	/**
	 * Extrai o conteudo assinado em um CMS
	 */
	private static InputStream extractDocument(InputStream in) throws ExcecaoCMS {
		ContainerCMS cmsSignedData = new ContainerCMS(in, false);
		if (cmsSignedData.hasSignedContent) {
			// The content stream is taken before closing the parsed files; null is returned when
			// the CMS is detached.
			InputStream out = cmsSignedData.contentFile.getInputStream();
			cmsSignedData.closeFiles();
			return out;
		} else {
			return null;
		}
	}

	/**
	 * Remove o conte√∫do de um CMS anexado retornando um CMS Destacado
	 */
	private static InputStream stripContent(InputStream in) throws ExcecaoCMS {
		ContainerCMS cmsSignedData = new ContainerCMS(in, true);
		if (cmsSignedData.contentFile != null) {
			// The embedded content is discarded so the rebuilt CMS is detached.
			cmsSignedData.contentFile.closeQuietly();
		}
		return cmsSignedData.buildDetachedSignature();
	}

	/**
	 * Integra conteudo ao CMS destacado e retorna um CMS Anexado
	 */
	private static InputStream replaceContent(InputStream in, InputStream newContent)
			throws ExcecaoCMS {
		ContainerCMS cmsSignedData = new ContainerCMS(in, true);
		// Any content already in the CMS is replaced by the new one.
		cmsSignedData.contentFile = toFileHandler(newContent);
		return cmsSignedData.buildAttachedSignature(true);
	}

	/**
	 * Valida se a assinatura obedece ao perfil identificado na assinatura e em
	 * suas contra-assinaturas, buscando nas contra-assinaturas se desejado
	 * 
	 * @param in
	 *            assinatura no formato <code>InputStream</code>
	 * @param perfil
	 *            Perfil considerado para sucesso na valida√ß√£o.
	 * @param containsCounter
	 *            indicador para busca em contra-assinaturas se necess√°rio
	 * @return indicador se o perfil foi encontrado.
	 */
	private static boolean hasProfile(InputStream in, Perfil perfil, boolean containsCounter)
			throws ExcecaoCMS {
		boolean result = false;
		ContainerCMS cmsSignedData = new ContainerCMS(in, false);
		for (Iterator it = cmsSignedData.signers.iterator(); it.hasNext() && !result;) {
			AssinaturaCMS signer = (AssinaturaCMS) it.next();
			if (!(result = matchesProfile(signer, perfil))) {
				if (containsCounter) {
					for (Iterator itCounter = signer.counterSignatures
							.iterator(); itCounter.hasNext() && !result;) {
						AssinaturaCMS counter = (AssinaturaCMS) itCounter
								.next();
						result = matchesProfile(counter, perfil);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Realiza uma valida√ß√£o de uso da pol√≠tica de assinatura
	 * 
	 * @param signerInfo
	 *            informa√ß√µes de assinatura
	 * @param perfil
	 *            perfil a ser considerado
	 * @return indicador de sucesso
	 */
	private static boolean matchesProfile(AssinaturaCMS signerInfo,
			Perfil perfil) {
		SignaturePolicyInfo signaturePolicy = null;
		if ((signaturePolicy = signerInfo.getSignaturePolicy()) != null) {
			if (IdentificadorPolitica.getIdentificador(
					signaturePolicy.sigPolicyIdentifier).getPerfil() == perfil) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Deteta a presen√ßa de conteudo assinado na assinatura
	 * 
	 * @param in
	 *            arquivo CMS no formato <code>InputStream</code>
	 * @return indicador se possui conte√∫do;
	 */
	private static boolean isSignedData(InputStream in) throws ExcecaoCMS {
		ContainerCMS cmsSignedData = new ContainerCMS(in, false);
		return cmsSignedData.hasSignedContent;
	}

	/**
	 * Realiza a contagem de assinaturas na amostra
	 * 
	 * @param in
	 *            arquivo CMS
	 * @return vetor de tamanho dois onde temos que o valor 0 <code>int[0]</code>
	 *         representa o total de assinaturas e o valor 1
	 *         <code>int[1]</code> o total de contra-assinaturas.
	 */
	private static int[] countSignatures(InputStream in) throws ExcecaoCMS {
		int contagemContraAssinaturas = 0;
		// First slot counts top-level signers; second sums only their direct counter-signatures.
		ContainerCMS cmsSignedData = new ContainerCMS(in, false);
		contagemContraAssinaturas = cmsSignedData.signers.size();
		int totalContraAssinaturas = 0;
		for (AssinaturaCMS cmsSignerInfo : cmsSignedData.signers) {
			totalContraAssinaturas += (cmsSignerInfo.counterSignatures.size());
		}

		cmsSignedData.closeFiles();
		return new int[] { contagemContraAssinaturas, totalContraAssinaturas };
	}

	/**
	 * Validador de assinatura CMS/PKCS #7
	 * 
	 * @param cms
	 *            assinatura previamente carregada em <code>InputStream</code>
	 * @return indicador de validade do cms
	 */
	private static boolean isCmsParseable(InputStream cms) {
		try {
			// Only building the parser is tried, and any exception means false; the stream is
			// consumed in the process.
			new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().build(), cms);
		} catch (final Exception e) {
			return false;
		}
		return true;
	}
}
