package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.TipoOperacao;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERTaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.asn1.ASN1Encoding;

/**
 * Cálculo para Carimbo do Tempo sobre a Assinatura contendo somente o documento
 */

public class TimestampDigestCalculator extends TimestampAttributeBase {
	/**
	 * Hashed once before any content segment on the active path. Changing any byte of it changes
	 * every digest this path produces.
	 */
	private final byte[] signedDataPrefix = Hex.decode("308006092A864886F70D010701A0802480");
	/**
	 * Hashed before every full 1000-byte segment. A shorter final segment gets a header built from
	 * its own length instead.
	 */
	private final byte[] octetHeaderPrefix = Hex.decode("048203E8");
	/**
	 * ContentInfo that carries only the data type identifier. The non-active path starts the
	 * digest with its DER encoding.
	 */
	private final ContentInfo contentInfoEncoded = new ContentInfo(new DERSequence(CMSObjectIdentifiers.data));
	/**
	 * Six zero bytes, which make three two-byte BER end-of-contents markers. They are hashed after
	 * the last content segment.
	 */
	private final byte[] zeroPadding = new byte[] {0,0,0,0,0,0};
	
	public TimestampDigestCalculator(ContextoAssinaturaCades contextoCades, ContextoAssinador assinador,
									 ContainerCMS cms, AssinaturaCMS signerInfo, int indicePadrao){

		super(contextoCades, assinador, cms, signerInfo, indicePadrao);
		oidAtributo = SignatureOids.archiveTimestampV2;
	}

	/**
	 * Yields the attribute only for a complete signature that is not a counter-signature operation
	 * and whose signer info is not already countersigned. Otherwise it returns null, so callers
	 * must handle a missing attribute.
	 */
	@Override
	public final Attribute gerarAtributo() throws ExcecaoCMS {

		if (contexto.isGerarAssinaturaCompleta() && 
			contexto.getTipoOperacao() != TipoOperacao.Contra_Assinatura&&
			!parametros.countersigned){
			
			return super.gerarAtributo();
		}

		return null;
	}

	/**
	 * Calcula o resumo criptográfico da assinatura para o carimbo do tempo
	 *
	 * @return - resumo criptografico para o algoritmo informado
	 * 
	 * @throws ExcecaoCMS
	 *             - Erro na assinatura
	 */

	@Override
	protected final byte[] computeDigest() throws ExcecaoCMS {
		// Pieces are hashed in the order they are encoded, so reordering any update below changes
		// the digest. Any failure, including a missing BC provider or an I/O error, surfaces as
		// ExcecaoCMS with the finalizar.carimbo key.
		try {
			final MessageDigest calculadorResumoCriptografico = MessageDigest.getInstance(contexto.getAlgoritmoHashString(), "BC");
			
			//	Se o contexto for ativo atualizar o digest diferente
			if(contexto.ativo){
				//	Atualizar o digest para a versão ativa
				calculadorResumoCriptografico.update(signedDataPrefix);
				
				// The container's content file takes precedence over the context content at
				// indiceConteudo.
				InputStream inputStream;
				//	Carregar o InputStream com o Arquivo de Conteúdo do Container
				if(provedor.contentFile != null){
					inputStream = provedor.contentFile.getInputStream();
				}
				else{
					FileHandlerOutputStream arquivoConteudo = contexto.getConteudo2(tipoAtributo);
					inputStream = arquivoConteudo != null ? arquivoConteudo.getInputStream() : null;
				}
					
    			//	Gerar o valor de OCTET_STRING binário					
				//	Iniciando o cálculo com segmentos de no maximo 1000 de tamanho
				if(inputStream == null){
					throw new ExcecaoCMS("excecao.signer.cades.finalizar.documento.ausente.adra");
				}
				
				try {
				// The segmentation takes available() as the total content length. For example,
				// 2500 bytes give two 1000-byte segments, each after octetHeaderPrefix, then a
				// final 500-byte segment.
				int totalBytesAvailable = inputStream.available();					
			
				int totalBytes  = (totalBytesAvailable > 1000 ? 1000 : totalBytesAvailable);
				byte[] chunk    = new byte[totalBytes];
				byte[] md_value;
			
				//	Atualiza o digest enquanto existir mais dados do conteudo "tamanho_original"
				while (true) {
					// Only full 1000-byte segments pass this test. Content of exactly 1000 bytes
					// leaves totalBytes at 0 after one pass, so no final segment is added.
					if (totalBytes != 1000) {
						//	Se o tamanho for menor que o suportado, irá concluir a operação
						break;
					}					

					//	Iniciar a adição de valores OCTET_STRING para o digest
					calculadorResumoCriptografico.update(octetHeaderPrefix);

					//	Ler e atualizar os dados do chunk, a partir da primeira posição até o total informado
					int bytesRead = IOUtils.read(inputStream, chunk, 0, totalBytes);
		            
					md_value = chunk;
  
					calculadorResumoCriptografico.update(md_value);

					// Once a read falls short of 1000, remainingBytes returns 0 and the loop ends.
					// Otherwise it subtracts the bytes read, e.g. 2500, then 1500, then 500.
					totalBytesAvailable = remainingBytes(totalBytesAvailable, 1000, bytesRead);

					// When fewer than 1000 bytes remain, the chunk shrinks to that size, so the
					// loop exits and the final segment is sized exactly.
					if (totalBytesAvailable < 1000)
						chunk = new byte[totalBytes = totalBytesAvailable];
				}

				//	Adicionar o último segmento com o cabeçalho OCTET STRING do seu tamanho
				if (totalBytes > 0) {                
					// The length header depends on the final segment's size: 5 gives 04 05, 100
					// (0x64) gives 04 64, 200 (0xC8) gives 04 81 C8, and 500 (0x1F4) gives 04 82
					// 01 F4. The last branch assumes at most three hex digits, which holds because
					// a final segment is always under 1000 bytes.
					if (totalBytes <= 0xF) {
						md_value = Hex.decode("040" + Integer.toHexString(totalBytes));
						calculadorResumoCriptografico.update(md_value);                
					} 
					else if (totalBytes <= 0x7F) {
						md_value = Hex.decode("04" + Integer.toHexString(totalBytes));
						calculadorResumoCriptografico.update(md_value);                
					} 
					else if (totalBytes <=  0xFF){
						md_value = Hex.decode("0481" + Integer.toHexString(totalBytes));
						calculadorResumoCriptografico.update(md_value);                
					} 
					else {
						md_value = Hex.decode("04820" + Integer.toHexString(totalBytes));
						calculadorResumoCriptografico.update(md_value);                
					}
					IOUtils.read(inputStream, chunk, 0, totalBytes);
					md_value = chunk;
					calculadorResumoCriptografico.update(md_value);

				}
				} finally {
					inputStream.close();
				}

				//	Adicionar os marcadores de fim de conteúdo dos comprimentos indefinidos BER
				calculadorResumoCriptografico.update(zeroPadding);

			}
			else{
				//	Iniciar o valor do digest com o contentInfoEncoded
				calculadorResumoCriptografico.update(contentInfoEncoded.getEncoded(ASN1Encoding.DER));
	
				//	Carregar o InputStream com o Arquivo de Conteúdo original do container
				updateWithDocument(calculadorResumoCriptografico);
			}
	
			//	Carregar os certificados e atualizar o digest com o valor calculado
			final ASN1Set aes = provedor.buildCertificates();
			// Certificates and CRLs are hashed only when present, as implicit [0] and [1] tags.
			// They use BER encoding on the active path and DER otherwise.
			if (aes != null) {
				if(contexto.ativo)
					calculadorResumoCriptografico.update((new BERTaggedObject(false, 0, aes)).getEncoded());
				else
					calculadorResumoCriptografico.update((new DERTaggedObject(false, 0, aes)).getEncoded(ASN1Encoding.DER));
			}
	
			//	Carregar os CRLs e atualizar o digest com o valor calculado
			final ASN1Set crls = provedor.buildCrls(false);
			if (crls != null){
				if(contexto.ativo)
					calculadorResumoCriptografico.update(new BERTaggedObject(false, 1, crls).getEncoded());
				else
					calculadorResumoCriptografico.update(new DERTaggedObject(false, 1, crls).getEncoded(ASN1Encoding.DER));
			}
	
			//	Carregar o VERSION é tipo INTEGER no AS.1 e gerado sempre como DER
			calculadorResumoCriptografico.update(parametros.versionBytes);
	
			//  Carregar o SignerIdentifier que é um ASN.1 IssuerAndSerialNumber e gerado sempre como DER
			calculadorResumoCriptografico.update(parametros.signerIdentifier.getEncoded());
	
			//	Carregar o DigestAlgorithm que é um ASN.1 AlgorithmIdentifier
			calculadorResumoCriptografico.update(parametros.digestAlgorithm.getEncoded());
	
			//	Carregar os AuthenticatedAttributes
			calculadorResumoCriptografico.update((new DERTaggedObject(false, 0, parametros.authenticatedAttributes)).getEncoded());
	
			//	Carregar o DigestEncryptionAlgorithm que é um ASN.1 AlgorithmIdentifier
			calculadorResumoCriptografico.update(parametros.digestEncryptionAlgorithm.getEncoded());
	
			//	Carregar o EncryptedDigest que é um ASN.1 OCTET STRING. Sua codificação DER, normalmente equivaler a codificação BER
			calculadorResumoCriptografico.update(parametros.encryptedDigest.getEncoded());
	
			//	Carregar a lista correlacionada de Atributos Não-assinados
			final DERSet unsignedAttrib = new DERSet(parametros.unsignedAttributes);
	
			//	Atualizar o digest com cada atributo não assinado
			for(int i = 0; i < parametros.unsignedAttributes.size(); i++){
				// Only each attribute's DER encoding is hashed, not the SET tag and length that
				// enclose them.
				calculadorResumoCriptografico.update(unsignedAttrib.getObjectAt(i).toASN1Primitive().getEncoded(ASN1Encoding.DER));
			}
	
			//	Calcular e retornar o valor do digest
			return calculadorResumoCriptografico.digest();
		} catch (Exception e) {
			throw new ExcecaoCMS("excecao.signer.cades.finalizar.carimbo.adra", e);
		}
	}
	
	/**
	 * Returns what is left after a read. A read shorter than the chunk size is taken as end of
	 * content and yields 0. Example: (2500, 1000, 1000) gives 1500, while (2500, 1000, 700) gives
	 * 0.
	 */
	private static int remainingBytes(int totalBytes, int MAX_BER_CHUNK_SIZE, int totalBytesAttualized) {
        return totalBytesAttualized < MAX_BER_CHUNK_SIZE ? 0 : (totalBytes - totalBytesAttualized);
    }
	
	/**
	 * Atualiza o digest com o documento original
	 * 
	 * @param calculadorResumoCriptografico
	 *            - Resumo será atualizado
	 * @throws IOException
	 *             - Erro de IO
	 */
	private void updateWithDocument(MessageDigest calculadorResumoCriptografico) throws IOException, ExcecaoCMS{
		// Hashes the raw content without segment headers, up to 8192 (0x2000) bytes at a time;
		// empty content adds nothing. The context content is used only when the container has no
		// content file, and its absence raises ExcecaoCMS.
		InputStream inputStream;

		//	Carregar o InputStream com o Arquivo de Conteúdo do Container
		if(provedor.contentFile != null){
			inputStream = provedor.contentFile.getInputStream();
		}
		else{
			FileHandlerOutputStream arquivoConteudo = contexto.getConteudo2(tipoAtributo);
			if(arquivoConteudo == null){
				throw new ExcecaoCMS("excecao.signer.cades.finalizar.documento.ausente.adra");
			}
			inputStream = arquivoConteudo.getInputStream(); 
		}

		try {
		int totalBytes = inputStream.available();					
		int bytesRead  = 0;
		byte[] chunk   = new byte[(totalBytes > 0x2000 ? 0x2000 : totalBytes)];

		while (totalBytes != 0) {
			bytesRead = IOUtils.read(inputStream, chunk, 0, chunk.length);
			calculadorResumoCriptografico.update(chunk, 0, bytesRead);
			totalBytes = remainingBytes(totalBytes, chunk.length, bytesRead);
			// The next chunk is sized to the remaining bytes, so 10000 bytes are read as 8192 and
			// then 1808.
			chunk = new byte[(totalBytes > 0x2000 ? 0x2000 : totalBytes)];
		}
		} finally {
			inputStream.close();
		}

	}
	
	/**
	 * Atualiza o digest com o documento original em segmentos OCTET STRING
	 * 
	 * @param calculadorResumoCriptografico
	 *            - Resumo será atualizado
	 * @throws IOException
	 *             - Erro de IO
	 */
	private void updateWithDocumentChunks(MessageDigest calculadorResumoCriptografico) throws IOException, ExcecaoCMS{
		// Uses the same segmentation and final-segment headers as the active branch of
		// computeDigest, without the leading prefix or the closing end-of-contents markers.
		InputStream inputStream;

		//	Carregar o InputStream com o Arquivo de Conteúdo do Container
		if(provedor.contentFile != null){
			inputStream = provedor.contentFile.getInputStream();
		}
		else{
			FileHandlerOutputStream arquivoConteudo = contexto.getConteudo2(tipoAtributo);
			inputStream = arquivoConteudo != null ? arquivoConteudo.getInputStream() : null; 
		}
			
		//	Gerar o valor de OCTET_STRING binário					
		//	Iniciando o cálculo com segmentos de no maximo 1000 de tamanho
		if(inputStream == null){
			throw new ExcecaoCMS("excecao.signer.cades.finalizar.documento.ausente.adra");
		}
		
		int totalBytesAvailable = inputStream.available();					
	
		int totalBytes  = (totalBytesAvailable > 1000 ? 1000 : totalBytesAvailable);
		byte[] chunk    = new byte[totalBytes];
		byte[] md_value;
	
		//	Atualiza o digest enquanto existir mais dados do conteudo "tamanho_original"
		while (true) {
			if (totalBytes != 1000) {
				//	Se o tamanho for menor que o suportado, irá concluir a operação
				break;
			}					

			//	Iniciar a adição de valores OCTET_STRING para o digest
			calculadorResumoCriptografico.update(octetHeaderPrefix);

			//	Ler e atualizar os dados do chunk, a partir da primeira posição até o total informado
			int bytesRead = IOUtils.read(inputStream, chunk, 0, totalBytes);
            
			md_value = chunk;

			calculadorResumoCriptografico.update(md_value);

			totalBytesAvailable = remainingBytes(totalBytesAvailable, 1000, bytesRead);

			if (totalBytesAvailable < 1000)
				chunk = new byte[totalBytes = totalBytesAvailable];
		}

		//	Adicionar o último segmento com o cabeçalho OCTET STRING do seu tamanho
		if (totalBytes > 0) {                
			if (totalBytes <= 0xF) {
				md_value = Hex.decode("040" + Integer.toHexString(totalBytes));
				calculadorResumoCriptografico.update(md_value);                
			} 
			else if (totalBytes <= 0x7F) {
				md_value = Hex.decode("04" + Integer.toHexString(totalBytes));
				calculadorResumoCriptografico.update(md_value);                
			} 
			else if (totalBytes <=  0xFF){
				md_value = Hex.decode("0481" + Integer.toHexString(totalBytes));
				calculadorResumoCriptografico.update(md_value);                
			} 
			else {
				md_value = Hex.decode("04820" + Integer.toHexString(totalBytes));
				calculadorResumoCriptografico.update(md_value);                
			}
			IOUtils.read(inputStream, chunk, 0, totalBytes);
			md_value = chunk;
			calculadorResumoCriptografico.update(md_value);

		}
		inputStream.close();

	}
}
