package br.com.seldetra.signer.cms.util;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.signer.base.enums.IdentificadorPolitica;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignaturePolicy;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Classe de utilitários para o padrão CMS
 */
public class CMSUtil {

	/**
	 * Armazena o conteúdo de um {@link InputStream} em um
	 * {@link FileHandlerOutputStream}
	 * 
	 * @param content
	 *            conteúdo do documento a ser armazenado
	 * @return {@link FileHandlerOutputStream} contendo o conteúdo
	 * @throws ExcecaoCMS
	 */
	public FileHandlerOutputStream getFileHandler(InputStream content) throws ExcecaoCMS {
		// Any failure while buffering the stream is wrapped under the file-handler key.
		try {
			return UteisIO.getFileHandlerOutputStream("acme-cms-", content);
		} catch (Exception e) {
			throw new ExcecaoCMS("excecao.signer.cms.criacao.fileHandler", e);
		}
	}
	
	/**
	 * Cria uma lista de {@link InputStream} com um CMS para cada assinatura de primeiro nível.
	 *
	 * @param signedContent CMS assinado
	 * @return lista com as assinaturas separadas
	 * @throws ExcecaoCMS
	 */
	public List<InputStream> separarAssinaturas(InputStream signedContent) throws ExcecaoCMS {		
		List<InputStream> assinaturas = new ArrayList<>();

		// Parses the input once. Each top-level signer becomes its own CMS.
		CmsSignatureBuilder cmsSignedDataParser = new CmsSignatureBuilder(signedContent, true);
				
		for (SignerInfoWrapper signer : cmsSignedDataParser.signers) {
			CmsSignatureBuilder cmsIndividual = new CmsSignatureBuilder();
			
			// Declares the digests of the signer and of its encapsulated signers, so each piece
			// lists every hash used inside it.
			cmsIndividual.addDigestAlgorithm(signer.getHashAlgorithm());
			for (SignerInfoWrapper signer1 : signer.counterSigners) {
				cmsIndividual.addDigestAlgorithm(signer1.getHashAlgorithm());
			}

			// Every piece receives all certificates and CRLs of the source, not only those of its
			// signer.
			cmsIndividual.addCertificates(cmsSignedDataParser.getCertificates());
			cmsIndividual.addCrls(cmsSignedDataParser.getCrls());
			
			// All pieces share the source's content file. A piece is attached when content exists
			// and detached otherwise.
			cmsIndividual.contentFile = cmsSignedDataParser.contentFile;
			cmsIndividual.addSigner(signer);

			if (cmsIndividual.contentFile != null) {
				assinaturas.add(cmsIndividual.openAttachedSignature(false));
			} else {
				assinaturas.add(cmsIndividual.openDetachedSignature());
			}
		}
		
		// Released only after every piece has been opened.
		cmsSignedDataParser.release();
		
		return assinaturas;
	}


	/**
	 * Junta uma lista de {@link InputStream} em um único CMS, podendo ser embedded ou detached.
	 * 
	 * @param listaDeAssinaturasIndividuais assinaturas individuais do documento
	 * @return conteúdo CMS contendo todas as assinaturas inseridas
	 * @throws ExcecaoCMS
	 */
	public InputStream juntarAssinaturas(List<InputStream> listaDeAssinaturasIndividuais) throws ExcecaoCMS {
		// Collects the certificates, CRLs, digests and signers of every input into one builder.
		CmsSignatureBuilder uber = new CmsSignatureBuilder();
		boolean concluido = false;

		try {
			for (InputStream inputStream : listaDeAssinaturasIndividuais) {
				CmsSignatureBuilder cmsIndividual = new CmsSignatureBuilder(inputStream, true);
				try {
					uber.addCertificates(cmsIndividual.getCertificates());
					uber.addCrls(cmsIndividual.getCrls());
					// adiciona os algoritmos de hash da assinatura individual
					Iterator<AlgoritmoHash> it = (new ArrayList<AlgoritmoHash>(cmsIndividual.digestAlgorithms)).iterator();
					while (it.hasNext()) {
						uber.addDigestAlgorithm(it.next());
					}
					
					// Only the first input that carries content supplies it. Content of later inputs is
					// skipped, not compared.
					if (uber.contentFile == null && cmsIndividual.contentFile != null) {
						// Copied into a new file owned by uber, so it stays readable after cmsIndividual
						// is released below.
						InputStream tempInputStream = cmsIndividual.contentFile.getInputStream();
						try {
							copiarConteudo(tempInputStream, uber);
						} finally {
							IOUtils.closeQuietly(tempInputStream);
						}
					}

					for (SignerInfoWrapper signerInformation : cmsIndividual.signers) {
						uber.addSigner(signerInformation);
					}
				} finally {
					cmsIndividual.release();
				}
			}
			concluido = true;
		} finally {
			if (!concluido) {
				uber.release();
			}
		}

		// The result is embedded if any input carried content.
		if (uber.contentFile != null) {
			// será embedded
			return uber.openAttachedSignature(true);
		} else {
			return uber.openDetachedSignature();
		}
	}

	/**
	 * Copia o conteúdo para um novo arquivo temporário do CMS.
	 * 
	 * @param tempInputStream conteúdo a ser copiado
	 * @param cms CMS que recebe o conteúdo
	 * @throws ExcecaoCMS
	 */
	static private void copiarConteudo(InputStream tempInputStream, CmsSignatureBuilder cms) throws ExcecaoCMS {
		// Creates a fresh temporary file on cms and copies the whole stream into it. Any failure
		// is reported as a document-structure error.
		try {
			cms.contentFile = new FileHandlerOutputStream("acme-cms-");

			IOUtils.copyLarge(tempInputStream, cms.contentFile);		
		} catch (Exception e) {
			throw new ExcecaoCMS("excecao.signer.cms.estrutura.documento",e);
		}
	}

	/**
	 * Obtém o conteúdo assinado do CMS.
	 * 
	 * @param signed conteúdo CMS
	 * @return {@link InputStream} contendo o conteúdo extraído, ou null caso seja detached
	 * @throws ExcecaoCMS
	 */
	public InputStream extrairDocumento(InputStream signed) throws ExcecaoCMS {
		CmsSignatureBuilder cms = new CmsSignatureBuilder(signed, false);

		// Detached input returns null.
		if (cms.contentEmbedded) {
			final InputStream inputStream = cms.contentFile.getInputStream();
			cms.release();
			return inputStream;
		} else {
			cms.release();
			return null;
		}
	}

	/**
	 * Transforma uma assinatura enveloping ( embedded ) em detached
	 * 
	 * @param signed assinatura enveloping ( embedded ) do documento
	 * @return {@link InputStream} contendo a assinatura destacada 
	 * @throws ExcecaoCMS
	 */
	public InputStream extrairAssinaturaDetached(InputStream signed) throws ExcecaoCMS {
		CmsSignatureBuilder cms = new CmsSignatureBuilder(signed, true);
		// Closing the content file before output keeps the document out of the result.
		if (cms.contentFile != null) {
			cms.contentFile.closeQuietly();
		}
		return cms.openDetachedSignature();
	}


	/**
	 * Gera o CMS contendo o documento passado como parâmetro, sendo o CMS em formato embedded.
	 * 
	 * @param signature
	 *            conteúdo referente a assinatura detachada
	 * @param content
	 *            conteúdo do documento para ser anexado na assinatura
	 * @return {@link InputStream} contendo o CMS gerado anexando o documento
	 * @throws ExcecaoCMS
	 */
	public InputStream anexarDocumento(final InputStream signature, final InputStream content)
			throws ExcecaoCMS {

		// The given content becomes the attached document, taking the place of any content already
		// in signature.
		CmsSignatureBuilder cms = new CmsSignatureBuilder(signature, true);
		cms.contentFile = getFileHandler(content);
		return cms.openAttachedSignature(true);
	}

	/**
	 * Indica se este CMS contém uma {@link SignaturePolicy} com o perfil informado.
	 * 
	 * @param signed
	 *            conteúdo CMS
	 * @param perfil
	 *            perfil ao ser verificado
	 * @param validaEncapsuladas
	 *            indica se as assinaturas encapsuladas devem ser consideradas
	 *            na validação
	 * @return <b>true</b> caso possua e <b>false</b> caso não possua
	 * @throws ExcecaoCMS
	 */
	public boolean hasPolitica(InputStream signed, Perfil perfil, boolean validaEncapsuladas)
			throws ExcecaoCMS {
		CmsSignatureBuilder cms = new CmsSignatureBuilder(signed, false);

		boolean result = false;

		for (SignerInfoWrapper signer : cms.signers) {
			result = hasPerfil(signer, perfil);
			if (!result && validaEncapsuladas) {
				for (SignerInfoWrapper signer1 : signer.counterSigners) {
					result = result || hasPerfil(signer1, perfil);
				}
			}
			if (result) {
				break;
			}
		}

		cms.release();
		return result;
	}

	/**
	 * Verifica o Perfil da Assinatura
	 * 
	 * @param signer assinatura a ser verificada
	 * @param perfil perfil esperado
	 * @return <b>true</b> caso a política da assinatura tenha o perfil informado
	 */
	private static boolean hasPerfil(SignerInfoWrapper signer, Perfil perfil) {
		// A signer without a signature policy never matches.
		SignaturePolicy policy = signer.getSignaturePolicy();
		if (policy != null) {
			IdentificadorPolitica policyId = IdentificadorPolitica.getIdentificador(policy.sigPolicyId);
			if (policyId.getPerfil() == perfil) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Indica se este CMS possui o conteúdo assinado em formato embedded.
	 * 
	 * @param signed
	 *            conteúdo CMS
	 * @return <b>true</b> caso o conteúdo esteja em embedded e <b>false</b>
	 *         caso esteja em detached
	 * @throws ExcecaoCMS
	 */
	public boolean isAttached(final InputStream signed) throws ExcecaoCMS {
		CmsSignatureBuilder cms = new CmsSignatureBuilder(signed, false);
		boolean attached = cms.contentEmbedded;
		cms.release();
		return attached;
	}

	/**
	 * Obtém a quantidade de assinaturas contidas em um CMS, através do array de
	 * inteiros. Na posição 0 é devolvida em quantidades de assinaturas de
	 * primeiro nível e na posição 1 é devolvida a quantidade de assinaturas
	 * encapsuladas.
	 * 
	 * @param signed
	 *            conteudo cms
	 * @return array de inteiros com a quantidade de assinaturas.
	 * @throws ExcecaoCMS
	 */
	public int[] obterQuantidadeAssinaturas(InputStream signed) throws ExcecaoCMS {
		int[] quantities = new int[2];
		// Index 0 holds the top-level signers. Index 1 holds only those directly encapsulated in
		// them; deeper levels are not walked. Example: 2 signers with 1 and 3 encapsulated give
		// {2, 4}.
		CmsSignatureBuilder cms = new CmsSignatureBuilder(signed, false);

		// de primeiro nível
		List signers = cms.signers;
		quantities[0] = signers.size();

		// e as encapsuladas
		int nested = 0;
		for (SignerInfoWrapper signer : cms.signers) {
			nested += signer.counterSigners.size();
		}
		quantities[1] = nested;
		cms.release();
		
		return quantities;
	}

	/**
	 * Indica se o conteudo passado é assinado
	 * @param signed conteúdo a ser verificado
	 * @return <b>true</b> caso o conteúdo seja um CMS assinado
	 */
	public boolean isAssinado(InputStream signed) {
		// Only building the parser is attempted. Any exception, including input that is not CMS,
		// yields false. The stream may be partly read either way.
		try {
			DigestCalculatorProvider digCalcProvider = new JcaDigestCalculatorProviderBuilder().build();		    
	        new CMSSignedDataParser(digCalcProvider, signed);					    
		    return true; 
	    } catch (Exception e2) {
	    	// não é um CMS assinado
	    }
		
	    return false;
	}

}
