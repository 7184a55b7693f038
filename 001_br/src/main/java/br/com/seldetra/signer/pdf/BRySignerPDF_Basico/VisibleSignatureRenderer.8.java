package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.io.TempFileInputStream;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.signer.pades.politica.PoliticaAssinaturaPAdES;
import br.com.seldetra.signer.pdf.assinatura.ContextoAssinaturaPDF;
import br.com.seldetra.signer.pdf.assinatura.atributos.ContextoGeracao;
import br.com.seldetra.signer.pdf.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.pdf.assinatura.atributos.GeracaoOCSPs;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.signer.pdf.util.TipoRestricaoPDF;
import br.com.seldetra.x509.util.X509Util;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDPropBuild;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDPropBuildDataDict;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;

/**
 * Utilitario para a renderizacao de assinatura visivel e definicao de configuracoes assossiadas a ser adicionadas no dicionario da assinatura
 */
public final class VisibleSignatureRenderer {
	
	/**
	 * SimpleDateFormat is not thread-safe, so this per-instance formatter must not be shared
	 * across threads.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"); //$NON-NLS-1$
	/**
	 * These dictionaries are per-document state filled by initDssDictionary and read by the
	 * generators, so one renderer must not finalize two documents at once.
	 */
	private COSDictionary dss;
	private COSDictionary vri;
	private COSDictionary dadosCertificados;
	/**
	 * Maps attribute names to generator classes, which are built by reflection through a
	 * constructor taking ContextoGeracao.
	 */
	private final Map<String, Class<? extends GeracaoAtributo>> atributosGeracao = new HashMap<String, Class<? extends GeracaoAtributo>>();
	private final List<String> nomesAtributosDss = new ArrayList<String>();
	private final List<String> nomesAtributosVri = new ArrayList<String>();
	
	/**
	 * Cria o dicionario da assinatura com filtros, restricoes, razao, local, contato, data e PropBuild
	 * 
	 * @param contextoAssinaturaPDF contexto da assinatura
	 * @param document documento a ser assinado
	 * @param tipoRestricao restricao de permissoes do documento
	 * @param indexAssinatura indice da assinatura no contexto
	 * @return PDSignature criado
	 */
	private static PDSignature criarAssinatura(ContextoAssinaturaPDF contextoAssinaturaPDF, 
			PDDocument document, TipoRestricaoPDF tipoRestricao, int indexAssinatura){
		PDSignature assinatura = new PDSignature();
		// The context policy must be a PoliticaAssinaturaPDF, or this cast fails.
		PoliticaAssinaturaPDF politica = (PoliticaAssinaturaPDF) contextoAssinaturaPDF.getPoliticaAssinatura();
		
		if(politica != null) {
			// define o COS do PDF para assinar
			assinatura.setFilter(COSName.getPDFName(politica.getAtributosPDFObrigatorios().filtro));
			assinatura.setSubFilter(COSName.getPDFName(politica.getAtributosPDFObrigatorios().subFiltro));
		}else {
			// define o COS do PDF para assinar
			assinatura.setFilter(COSName.getPDFName("PBAD_PAdES")); //$NON-NLS-1$
			assinatura.setSubFilter(COSName.getPDFName("PBAD.PAdES")); //$NON-NLS-1$
		}
		
		// Default appearance is Helvetica with size 0, which means automatic size, drawn in black.
		assinatura.getCOSObject().setString(COSName.DA, "/Helv 0 Tf 0 g"); //$NON-NLS-1$
		
		//adiciona o dicionario de referencia quando ha restricao de permissoes
		if(tipoRestricao != null && tipoRestricao.ordinal() > 0) {
			//Cria DocMDPTransformParams
			COSDictionary docMdpParametros = new COSDictionary();
			docMdpParametros.setNeedToBeUpdated(false);
		    docMdpParametros.setName(COSName.TYPE, "SigRef"); //$NON-NLS-1$
		    docMdpParametros.setItem(COSName.getPDFName("TransformMethod"), COSName.getPDFName("DocMDP")); //$NON-NLS-1$ //$NON-NLS-2$
		    
		    //Tipo de restricao
		    COSDictionary tipoRestricaoDict = new COSDictionary();
		    tipoRestricaoDict.setNeedToBeUpdated(false);
		    tipoRestricaoDict.setName(COSName.TYPE, "TransformParams");//$NON-NLS-1$
		    // P is the enum ordinal, so reordering TipoRestricaoPDF changes the permission level
		    // written. Ordinal 0 means no restriction and never reaches this block.
		    tipoRestricaoDict.setInt(COSName.P, tipoRestricao.ordinal());
		    tipoRestricaoDict.setName(COSName.V, "1.2"); //$NON-NLS-1$
		    docMdpParametros.setItem(COSName.getPDFName("TransformParams"), tipoRestricaoDict); //$NON-NLS-1$
		    
		    //Adiciona tipo de restricao ao Array de Reference
			COSArray referencia = new COSArray();
			referencia.setNeedToBeUpdated(false);
			referencia.add(docMdpParametros);
			
			COSDictionary assinaturaDict = assinatura.getCOSObject();
			
			assinaturaDict.setItem(COSName.getPDFName("Reference"), referencia); //$NON-NLS-1$
			
			COSDictionary permissoes = new COSDictionary();
			permissoes.setNeedToBeUpdated(false);
			// Perms/DocMDP points at this signature's own dictionary, so catalog and signature
			// share one object. Setting Perms replaces any earlier entry.
			permissoes.setItem(COSName.getPDFName("DocMDP"), assinaturaDict); //$NON-NLS-1$
			
			COSDictionary catalogo = document.getDocumentCatalog().getCOSObject();
			catalogo.setItem(COSName.getPDFName("Perms"), permissoes); //$NON-NLS-1$
			
		}
			
		// A single configured reason applies to every signature. Otherwise the reason at this
		// signature's own index is used. Locations and contacts below follow the same rule.
		int indexAtributoAssinatura = (contextoAssinaturaPDF.razoes.size()==1)?0:indexAssinatura;
		
		if(contextoAssinaturaPDF.getRazao(indexAtributoAssinatura) != null && !contextoAssinaturaPDF.getRazao(indexAtributoAssinatura).isEmpty())
			assinatura.setReason(contextoAssinaturaPDF.getRazao(indexAtributoAssinatura));
		
		indexAtributoAssinatura = (contextoAssinaturaPDF.locais.size()==1)?0:indexAssinatura;
		if(contextoAssinaturaPDF.getLocal(indexAtributoAssinatura) != null && !contextoAssinaturaPDF.getLocal(indexAtributoAssinatura).isEmpty())
			assinatura.setLocation(contextoAssinaturaPDF.getLocal(indexAtributoAssinatura));
		
		indexAtributoAssinatura = (contextoAssinaturaPDF.contatos.size()==1)?0:indexAssinatura;
		if(contextoAssinaturaPDF.getContato(indexAtributoAssinatura) != null && !contextoAssinaturaPDF.getContato(indexAtributoAssinatura).isEmpty())
			assinatura.setContactInfo(contextoAssinaturaPDF.getContato(indexAtributoAssinatura));
		
		// Signing time is added when requested or when the policy lists M as mandatory.
		if(contextoAssinaturaPDF.isIncluirSigningTime() ||
				(politica != null && politica.getAtributosPDFObrigatorios().contemAtributo(COSName.M.getName()))) {
			Calendar calendar = Calendar.getInstance();
			Date signingTime = new Date();
			calendar.setTime(signingTime);
			// The same instant goes into the context and into /M, so later steps see the date
			// actually written.
			contextoAssinaturaPDF.data = signingTime;
			assinatura.setSignDate(calendar);
		}
		try {
			if(contextoAssinaturaPDF.getCertificado() != null) {
				// The name is numbered after the existing fields, e.g. two fields already present
				// gives "CN 3".
				int numeroAssinaturas = document.getSignatureFields().size() + 1;
				assinatura.setName(contextoAssinaturaPDF.getCertificado().getAssuntoCN() + " " + numeroAssinaturas); //$NON-NLS-1$
			}
		}catch(Exception e) {
			// sem o numero de campos de assinatura, utiliza o horario atual
			if(contextoAssinaturaPDF.getCertificado() != null) {
				// When the fields cannot be read, the current time in milliseconds keeps the name
				// distinct.
				assinatura.setName(contextoAssinaturaPDF.getCertificado().getAssuntoCN() + " " + System.currentTimeMillis()); //$NON-NLS-1$
			}
		}
		adicionarPropBuild(assinatura);
		return assinatura;
	}
	
	/**
	 * Realiza a configuracao assossiada a restricao das permissoes do documento
	 * 
	 * @param document documento a ser assinado
	 * @param tipoRestricao	TipoRestricaoPDF a ser associado a assinatura
	 * @param assinatura PDSignature previamente criado
	 */
	private static void adicionarPermissoes(PDDocument document, TipoRestricaoPDF tipoRestricao, PDSignature assinatura) {
		//Cria DocMDPTransformParams
		COSDictionary docMdpParametros = new COSDictionary();
		docMdpParametros.setNeedToBeUpdated(false);
	    docMdpParametros.setName(COSName.TYPE, "SigRef"); //$NON-NLS-1$
	    docMdpParametros.setItem(COSName.getPDFName("TransformMethod"), COSName.getPDFName("DocMDP")); //$NON-NLS-1$ //$NON-NLS-2$
	    
	    //Tipo de restricao
	    COSDictionary tipoRestricaoDict = new COSDictionary();
	    tipoRestricaoDict.setNeedToBeUpdated(false);
	    tipoRestricaoDict.setName(COSName.TYPE, "TransformParams");//$NON-NLS-1$
	    tipoRestricaoDict.setInt(COSName.P, tipoRestricao.ordinal());
	    tipoRestricaoDict.setName(COSName.V, "1.2"); //$NON-NLS-1$
	    docMdpParametros.setItem(COSName.getPDFName("TransformParams"), tipoRestricaoDict); //$NON-NLS-1$
	    
	    //Adiciona tipo de restricao ao Array de Reference
		COSArray referencia = new COSArray();
		referencia.setNeedToBeUpdated(false);
		referencia.add(docMdpParametros);
		
		COSDictionary assinaturaDict = assinatura.getCOSObject();
		
		assinaturaDict.setItem(COSName.getPDFName("Reference"), referencia); //$NON-NLS-1$
		
		COSDictionary permissoes = new COSDictionary();
		permissoes.setNeedToBeUpdated(false);
		permissoes.setItem(COSName.getPDFName("DocMDP"), assinaturaDict); //$NON-NLS-1$
		
		COSDictionary catalogo = document.getDocumentCatalog().getCOSObject();
		catalogo.setItem(COSName.getPDFName("Perms"), permissoes); //$NON-NLS-1$
	}
	
	/**
	 * Realiza a configuracao assossiada ao PropBuild
	 * 
	 * @param assinatura PDSignature previamente criado
	 */
	private static void adicionarPropBuild(PDSignature assinatura) {
		PDPropBuild propBuild = new PDPropBuild();
		PDPropBuildDataDict propBuildDictApp = new PDPropBuildDataDict();
		propBuildDictApp.setName(obterNomeSdk());
		propBuildDictApp.setOS(System.getProperty("os.name")); //$NON-NLS-1$
		
		String versao = obterVersaoSdk();
		if(versao != null) {
			propBuildDictApp.setVersion(versao);
		}
		propBuild.setPDPropBuildApp(propBuildDictApp);

		PDPropBuildDataDict propBuildDictFilter = new PDPropBuildDataDict();
		propBuildDictFilter.setName(COSName.ADOBE_PPKLITE.getName());

		// The filter date is set only when a signing time was added. Otherwise the build
		// dictionary carries no date.
		if (assinatura.getSignDate() != null) {
			propBuildDictFilter.setDate(assinatura.getSignDate().getTime().toString());
		}

		propBuild.setPDPropBuildFilter(propBuildDictFilter);
		assinatura.setPropBuild(propBuild);
	}

	/**
	 * Copia a lista de anotacoes para um documento visual
	 * 
	 * @throws IOException 
	 */
	private static void copiarAnotacoes(List<COSObject> cosAnotacoes, List<PDAnnotation> visualAnotacoes) throws IOException {
		COSBase aBase;
		for(COSObject object : cosAnotacoes) {
			aBase = object.getCOSObject();
			if(aBase instanceof COSObject)
				visualAnotacoes.add(PDAnnotation.createAnnotation(((COSObject)aBase).getObject().getCOSObject()));
			}	
	}
	
	/**
	 * Carrega o manifesto existente neste projeto
	 * 
	 * @return Attributes do manifesto
	 */
	private static Attributes lerManifesto() {
		try {
			//classe de referencia para localizar o arquivo do projeto
			final Class<?> classe = AssinadorPDF.class;
			//recupera o caminho da classe (compilada ou exportada)
			final String classPath = classe.getResource(classe.getSimpleName() + ".class").toString(); //$NON-NLS-1$
			
			//verifica se esta classe esta sendo executada a partir de um arquivo exportado (JAR) ou nao
			if (!classPath.startsWith("jar")) { //$NON-NLS-1$
				// Outside a JAR there is no manifest to read, and the callers fall back to their
				// defaults.
				return null;
			}

			//realiza a conversao do caminho em URL para obter o manifesto
			final String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF"; //$NON-NLS-1$ //$NON-NLS-2$
			final Manifest manifest = new Manifest(new URL(manifestPath).openStream());
			Attributes attr = manifest.getMainAttributes();
			return attr;

		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Recupera o nome do SDK
	 * 
	 * @return Nome do SDK
	 */
	private static String obterNomeSdk() {
		String nomeSdk = System.getProperty("bry.sdk.pdf.name"); //$NON-NLS-1$
		if(nomeSdk == null) {
			Attributes attr = lerManifesto();
			if(attr != null) {
				nomeSdk = attr.getValue("Implementation-Title"); //$NON-NLS-1$
				if(nomeSdk != null) {
					// The value is cached in a system property, so later calls skip the manifest.
					// A property set before startup overrides it.
					System.setProperty("bry.sdk.pdf.name", nomeSdk); //$NON-NLS-1$
				}
			}
		}
		if(nomeSdk==null) {
			nomeSdk ="Acme PDF SDK"; //$NON-NLS-1$
		}
		return nomeSdk;
	}
	
	/**
	 * Recupera a versao do SDK
	 * 
	 * @return Versao do SDK
	 */
	private static String obterVersaoSdk() {
		String nomeSdk = System.getProperty("bry.sdk.pdf.version"); //$NON-NLS-1$
		if(nomeSdk == null) {
			Attributes attr = lerManifesto();
			if(attr != null) {
				nomeSdk = attr.getValue("Implementation-Version"); //$NON-NLS-1$
				if(nomeSdk != null) {
					System.setProperty("bry.sdk.pdf.version", nomeSdk); //$NON-NLS-1$
				}
			}
		}
		// The version may be null, and callers then leave it out.
		return nomeSdk;
	}
	
	/**
	 * Atualiza o produtor e a data de modificacao do documento
	 * 
	 * @param document documento a ser atualizado
	 * @param assinatura assinatura cuja data e utilizada, ou null para a data atual
	 */
	private static void atualizarInformacoes(PDDocument document, PDSignature assinatura) {
		// Get the PDDocumentInformation dictionary
		PDDocumentInformation pdDocInfo = document.getDocumentInformation();
		pdDocInfo.getCOSObject().setNeedToBeUpdated(true);

		// Update Producer
		String versao = obterNomeSdk();
		if(obterVersaoSdk() != null) {
			versao = versao + " " + obterVersaoSdk(); //$NON-NLS-1$
		}
		pdDocInfo.setProducer(versao);
		
		// Update ModDate
		if(assinatura != null) {
			pdDocInfo.setModificationDate(assinatura.getSignDate());
		}else {
			pdDocInfo.setModificationDate(Calendar.getInstance());
		}
		
		document.setDocumentInformation(pdDocInfo);
	}
	
	
	
	/**
	 * Processa as assinaturas utilizando o Signer de PDF
	 * 
	 * @param contextoAssinaturaPDF
	 *            Contexto da assinatura
	 * @param bytes
	 *            Assinaturas
	 * @return Assinaturas do documento.
	 * @throws ExcecaoPDF
	 */
	public final List<InputStream> finalizarAssinaturas(ContextoAssinaturaPDF contextoAssinaturaPDF, List<InputStream> bytes) throws ExcecaoPDF {
		if (bytes.isEmpty())
			throw new ExcecaoPDF("excecao.signer.pdf.finalizar.assinaturas.ausentes"); //$NON-NLS-1$
		// Each CMS in bytes pairs with the temporary file at the same index.
		if (bytes.size() != contextoAssinaturaPDF.temporarios.size())
			throw new ExcecaoPDF("excecao.signer.pdf.finalizar.assinaturas.invalidas"); //$NON-NLS-1$
		
		List<InputStream> arquivosFinais = new ArrayList<InputStream>();
		for (int index = 0; index < bytes.size(); index++) {
			try {
				ContainerCMS container = new ContainerCMS(bytes.get(index), true);
				// The caller's stream is closed here once parsed, so the list cannot be reused.
				bytes.get(index).close();
				
				// Only the first signer of each container is processed.
				AssinaturaCMS assinatura = container.signers.get(0);
				
				PoliticaAssinaturaPDF politicaAssinatura = obterPoliticaAssinatura(contextoAssinaturaPDF, assinatura);
				AssinaturaCMS timestampSigner = getTimestampSigner(assinatura);
				AssinaturaCMS lpaSigner = extractEmbeddedSigner(assinatura);
				
				// Assinatura compacta
				byte[] assinaturaCompacta = buildSignedBytes(assinatura, timestampSigner != null);

				// Valida o tamanho permitido para assinatura
				checkSignatureSize(contextoAssinaturaPDF, assinaturaCompacta);
				
				// The hex text is twice the length of the binary, e.g. 3000 bytes become 6000
				// characters. It is written at the second byte-range value, the offset where the
				// excluded gap begins.
				final byte[] signedBytes = X509Util.toHexString(assinaturaCompacta).getBytes();
				final File aTemporario = contextoAssinaturaPDF.getTemporario(index);
				if(aTemporario == null){
					throw new ExcecaoPDF("excecao.signer.pdf.finalizar.temporario.ausente"); //$NON-NLS-1$
				}
				if(contextoAssinaturaPDF.getRange(0) == null || contextoAssinaturaPDF.getRange(0).length == 0)
					throw new ExcecaoPDF("excecao.signer.pdf.finalizar.assinatura.range.invalido"); //$NON-NLS-1$
				
				// Escreve o hash no documento
				writeBytesAt(signedBytes, contextoAssinaturaPDF.getRange(index)[1] , aTemporario);
				
				// Sem necessidade de incluir os atributos LTV				
				if(politicaAssinatura == null) {
					arquivosFinais.add(new TempFileInputStream(aTemporario));
					continue;
				}
				
				politicaAssinatura.getPadrao();
				// Sets collapse entries repeated across the container, the signer, the timestamp
				// and the LPA signer.
				Set certificados = new HashSet();
				List containerSigners = container.obterCertificados();
				containerSigners.remove(assinatura.certificadoAssinante);
				
				if(timestampSigner != null)
					containerSigners.remove(timestampSigner.certificadoAssinante);
				
				certificados.addAll(containerSigners);
				certificados.addAll(assinatura.obterCertificados());
				
				if(timestampSigner != null)
					certificados.addAll(timestampSigner.obterCertificados());

				// LPA certificates, CRLs and OCSP responses are included only when a complete
				// signature is requested.
				if(lpaSigner != null && contextoAssinaturaPDF.isGerarAssinaturaCompleta())
					certificados.addAll(lpaSigner.obterCertificados());
				
				politicaAssinatura.getPadrao();
				Set crls = new HashSet();
				crls.addAll(container.obterLCRs());
				crls.addAll(assinatura.obterLCRs());
				
				if(timestampSigner != null)
					crls.addAll(timestampSigner.obterLCRs());

				if(lpaSigner != null && contextoAssinaturaPDF.isGerarAssinaturaCompleta())
					crls.addAll(lpaSigner.obterLCRs());
				
				politicaAssinatura.getPadrao();
				Set ocsps = new HashSet();
				ocsps.addAll(container.obterOCSPs());

				if(assinatura.respostaOCSP != null)
					ocsps.add(assinatura.respostaOCSP);
				
				if(timestampSigner != null && timestampSigner.respostaOCSP != null)
					ocsps.add(timestampSigner.respostaOCSP);

				if(lpaSigner != null && lpaSigner.respostaOCSP != null && contextoAssinaturaPDF.isGerarAssinaturaCompleta())
					ocsps.add(lpaSigner.respostaOCSP);

				// Sem certificados, LCRs ou OCSPs nao ha dados a incluir no dicionario DSS
				if(certificados.isEmpty() && crls.isEmpty() && ocsps.isEmpty()) {
					arquivosFinais.add(new TempFileInputStream(aTemporario));
					continue;
				}
				
				// The file is reopened so the DSS is appended as an incremental update, leaving
				// the signed revision untouched.
				DocumentoPDFIncremental documento = new DocumentoPDFIncremental(aTemporario);
				PDDocument pdDocument = documento.documentoPDF;
				PDDocumentCatalog catalogo = pdDocument.getDocumentCatalog();
				
				//inicializa o dicionario DSS
				initDssDictionary(catalogo);
				
				//realiza a geracao em correspondencia aos identificadores definidos
				ContextoGeracao geracao = new ContextoGeracao(
						pdDocument, 
						dss, 
						dadosCertificados, 
						certificados, 
						crls, 
						ocsps, 
						contextoAssinaturaPDF.isGerarAssinaturaCompleta());
				
				// With no unsigned attributes, both the LPA and PA attributes are null.
				final boolean possuiAtributos = assinatura.signerInformation.getUnsignedAttributes() != null;
				final Attribute aAttr = (possuiAtributos) ? assinatura.signerInformation.getUnsignedAttributes().get(OidsAtributosCMS.lpaAttrOid) : null;
				final Attribute bAttr = (possuiAtributos) ? assinatura.signerInformation.getUnsignedAttributes().get(OidsAtributosCMS.paAttrOid) : null;
				geracao.setPA(bAttr);
				geracao.setLPA(aAttr);
				geracao.setAssinaturaLPA(lpaSigner);
				AtributosDss atributosDss = politicaAssinatura.getAtributosDSSObrigatoriosAssinatura();
				// When the policy requires no DSS attributes, nothing is saved and the file keeps
				// the state written above.
				if(atributosDss != null) {
					gerarAtributosDss(geracao, atributosDss);
					
					AtributosVri atributosVri = atributosDss.extension;
					if(atributosVri != null) {
						gerarAtributosVri(geracao, atributosVri);

						vri.setItem(calculateIdentifier(assinaturaCompacta, contextoAssinaturaPDF.getRange(index)), dadosCertificados);

						dss.setItem("VRI", vri); //$NON-NLS-1$
					}
					catalogo.getCOSObject().setItem("DSS", dss); //$NON-NLS-1$
					catalogo.getCOSObject().setNeedToBeUpdated(true);
					
					// Opened in append mode, so the incremental section goes after the bytes
					// already signed and the earlier revision stays byte-for-byte intact.
					FileOutputStream fos = new FileOutputStream(documento.arquivoTemporario, true);
					
					pdDocument.saveIncremental(fos);
					documento.fechar();
				}

				arquivosFinais.add(new TempFileInputStream(aTemporario));
			} catch (ExcecaoCMS exCMS) {
				// On any failure every temporary file of the context is removed, and no stream
				// collected so far is returned.
				contextoAssinaturaPDF.apagarArquivos();
				throw new ExcecaoPDF("excecao.signer.pdf.estrutura.assinatura", exCMS); //$NON-NLS-1$
			} catch (IOException e) {
				contextoAssinaturaPDF.apagarArquivos();
				throw new ExcecaoPDF("excecao.signer.pdf.finalizar.escrita", e); //$NON-NLS-1$
			}catch(ExcecaoPDF excPDF) {
				contextoAssinaturaPDF.apagarArquivos();
				throw excPDF;
			}
		}

		contextoAssinaturaPDF.apagarArquivos();
		
		return arquivosFinais;
	}
	
	/**
	 * Gera os atributos definidos para o dicionario DSS
	 * 
	 * @param geracao - Contexto de geracao de atributos
	 * @param atributosDss - Atributos definido para o dicionario DSS
	 * @throws ExcecaoPDF 
	 */
	private void gerarAtributosDss(ContextoGeracao geracao, AtributosDss atributosDss) throws ExcecaoPDF {
		for (AtributoPDF attribute : atributosDss.entries) {
			String nomeAtributo = attribute.name;
			
			// Names not registered in nomesAtributosDss are skipped without error.
			if(!nomesAtributosDss.contains(nomeAtributo))
				continue;
			
			if(nomeAtributo.equals(IdentificadoresAtributosPdf.VALIDATION_VALUES.intern())) {
				// Insere a lista de respostas OCSP
				if(!geracao.getOcsps().isEmpty()) {
					geracao.setIdentificador(IdentificadoresAtributosPdf.OCSPS);
					
					Class<? extends GeracaoAtributo> geracaoAtributoClass = GeracaoOCSPs.class;
					try {
						Constructor<? extends GeracaoAtributo> atributoContrutor = geracaoAtributoClass.getConstructor(ContextoGeracao.class);
						GeracaoAtributo atributo = atributoContrutor.newInstance(geracao);
						atributo.gerarAtributoDSS();
					}catch(Exception e) {
						throw new ExcecaoPDF(e);
					}
				}
				geracao.setIdentificador(IdentificadoresAtributosPdf.CRLS);
			}else {
				geracao.setIdentificador(nomeAtributo);
			}
			
			// The generator class is looked up by the policy's attribute name, not by the
			// identifier just set, so VALIDATION_VALUES runs its own registered generator after
			// OCSPs. A name listed in nomesAtributosDss with no class in atributosGeracao ends in
			// ExcecaoPDF.
			Class<? extends GeracaoAtributo> geracaoAtributoClass = atributosGeracao.get(nomeAtributo);
			try {
				Constructor<? extends GeracaoAtributo> atributoContrutor = (Constructor<? extends GeracaoAtributo>) geracaoAtributoClass.getConstructor(ContextoGeracao.class);
				GeracaoAtributo atributo = atributoContrutor.newInstance(geracao);
				atributo.gerarAtributoDSS();
			}catch(Exception e) {
				throw new ExcecaoPDF(e);
			}
		}
	}
	
	/**
	 * Gera os atributos definidos para o dicionario VRI
	 * 
	 * @param geracao - Contexto de geracao de atributos
	 * @param atributosVri - Atributos definido para o dicionario VRI
	 * @throws ExcecaoPDF 
	 */
	private void gerarAtributosVri(ContextoGeracao geracao, AtributosVri atributosVri) throws ExcecaoPDF {
		for (AtributoPDF attribute : atributosVri.entries) {
			String nomeAtributo = attribute.name;
			
			if(!nomesAtributosVri.contains(nomeAtributo))
				continue;

			if(nomeAtributo.equals(IdentificadoresAtributosPdf.VALIDATION_VALUES.intern())) {
				if(!geracao.getOcsps().isEmpty()) {
					// The VRI side uses the OCSP identifier, while the DSS side uses OCSPS.
					geracao.setIdentificador(IdentificadoresAtributosPdf.OCSP);
					
					Class<? extends GeracaoAtributo> geracaoAtributoClass = GeracaoOCSPs.class;
					try {
						Constructor<? extends GeracaoAtributo> atributoContrutor = geracaoAtributoClass.getConstructor(ContextoGeracao.class);
						GeracaoAtributo atributo = atributoContrutor.newInstance(geracao);
						atributo.gerarAtributoVRI();
					}catch(Exception e) {
						throw new ExcecaoPDF(e);
					}
				}
				geracao.setIdentificador(IdentificadoresAtributosPdf.CRLS);
			}else {
				geracao.setIdentificador(nomeAtributo);
			}

			Class<? extends GeracaoAtributo> geracaoAtributoClass = atributosGeracao.get(nomeAtributo);
			try {
				Constructor<? extends GeracaoAtributo> atributoContrutor = (Constructor<? extends GeracaoAtributo>) geracaoAtributoClass.getConstructor(ContextoGeracao.class);
				GeracaoAtributo atributo = atributoContrutor.newInstance(geracao);
				atributo.gerarAtributoVRI();
			}catch(Exception e) {
				throw new ExcecaoPDF(e);
			}
		}
	}
	
	/**
	 * Busca a POLITICA de assinatura a partir do contexto ou a partir do atributo nao assinado da assinatura
	 * 
	 * Uma politica ja definida no contexto tem prioridade com relacao 
	 * ao atributo de POLITICA PAdES (paAttrOid)
	 * 
	 * @param contextoAssinaturaPDF contexto da assinatura
	 * @param ASNSigner assinatura
	 * @return Politica para a cadeia de certificados
	 * @throws ExcecaoPDF
	 */
	private static PoliticaAssinaturaPDF obterPoliticaAssinatura(ContextoAssinaturaPDF contextoAssinaturaPDF, AssinaturaCMS ASNSigner) throws ExcecaoPDF{
		//obtem a politica de assinatura carregada
		if(contextoAssinaturaPDF.getPoliticaAssinatura() != null) {
			return (PoliticaAssinaturaPDF) contextoAssinaturaPDF.getPoliticaAssinatura();
		}
		
		final AttributeTable attrTableUnsigned = ASNSigner.signerInformation.getUnsignedAttributes();
		if(attrTableUnsigned == null) {
			return null;
		}
		final Attribute bAttr = attrTableUnsigned.get(OidsAtributosCMS.paAttrOid);
		if(bAttr != null) {
			PoliticaAssinaturaPAdES politicaAssinatura;
			try {
				// obtem a politica a partir do atributo nao assinado
				politicaAssinatura = new PoliticaAssinaturaPAdES(((DEROctetString) bAttr.getAttrValues().getObjectAt(0)).getOctets());
			}catch (ExcecaoPoliticaAssinatura e) {
				throw new ExcecaoPDF("excecao.signer.pdf.decodificar.politica", e); //$NON-NLS-1$
			}
			// A policy decoded from the signature is stored in the context, so every later
			// signature in the same finalizarAssinaturas loop reuses it instead of reading its own
			// attribute.
			contextoAssinaturaPDF.setPoliticaAssinatura(politicaAssinatura);
			return politicaAssinatura;
		}
		return null;
	}
}
