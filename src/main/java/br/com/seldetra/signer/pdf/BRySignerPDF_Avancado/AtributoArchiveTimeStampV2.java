/*
 * Builds the archive time-stamp v2 unsigned attribute of a CMS signature: createAttribute decides
 * whether one is produced at all, and computeDigestBytes hashes the material the time stamp must
 * cover. The hash runs over the content, then the certificate and CRL sets from holder, then each
 * signer-info field held by helper, in that fixed order. Attached signatures feed the document
 * through updateWithDocumentBlocks, which rebuilds a chunked BER OCTET STRING in 1000-byte pieces,
 * while detached ones use updateWithDocument, which hashes the raw bytes.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.TipoOperacao;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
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

/**
 * <b>AtributoArchiveTimeStampV2</b> é uma extensão do TimestampAttributeGenerator.
 * Calcula o resumo do carimbo sobre o conteúdo, os certificados, as CRLs e os dados da assinatura.
 *
 */
public class AtributoArchiveTimeStampV2 extends TimestampAttributeGenerator {

    // cabeçalho BER do ContentInfo (id-data) com OCTET STRING construída de tamanho indefinido
    private final byte[] signedDataHeader = Hex.decode("308006092A864886F70D010701A0802480");
    
    /**
     * Hashed ahead of every full 1000-byte block in updateWithDocumentBlocks; the shorter last
     * block gets a header built from its own length instead.
     */
    private final byte[] octetStringTag = Hex.decode("048203E8");
    
    private byte[] dataContentEncoding = null;
    
    /**
     * Six zero bytes, hashed once after the last content block in the attached branch.
     */
    private final byte[] zeroPadding = {0,0,0,0,0,0};
    
    /**
     * index selects which original document the context returns when holder has no content file.
     */
    public AtributoArchiveTimeStampV2(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaCMS helper, int index){
        super(context, signer, holder, helper, index);
        this.attributeId = AttributeOids.ARCHIVE_TIMESTAMP_V2;
    }

    /**
     * helper.skipTimestamp also suppresses the attribute; on any skip the method returns null
     * rather than throwing.
     */
    @Override
    public final Attribute createAttribute() throws ExcecaoCMS{
        // só gera o atributo na assinatura completa, fora da contra-assinatura
        if((this.context.isGerarAssinaturaCompleta() && this.context.getTipoOperacao() != TipoOperacao.Contra_Assinatura) && !helper.skipTimestamp){
            return super.createAttribute();
        }        
        return null;
    }

    @Override
    public final byte[] computeDigestBytes() throws ExcecaoCMS{
        try {
            
            ASN1Set x509Certificates = null;
            ASN1Set x509Crls = null;
            
            this.dataContentEncoding = 
                    ContentInfo.getInstance(
                            new DERSequence(
                                    CMSObjectIdentifiers.data
                            )
            ).getEncoded("DER");
            
            // The algorithm name comes from the context and the provider is fixed to BC, so the
            // BouncyCastle provider must be registered; otherwise the lookup fails and is rethrown
            // below as ExcecaoCMS.
            MessageDigest messageDigest =  MessageDigest.getInstance(this.context.getAlgoritmoHashString(), "BC");
            
            if(this.context.isAttached()){
                //Inicia o MessageDigest com o cabeçalho BER do conteúdo
                messageDigest.update(signedDataHeader);           
                this.updateWithDocumentBlocks(messageDigest);
                // marcadores de fim de conteúdo das codificações de tamanho indefinido
                messageDigest.update(zeroPadding);
            }else{
                //Inicia o MessageDigest com o encoding sequence
                messageDigest.update(this.dataContentEncoding);  
                this.updateWithDocument(messageDigest);
            }
            
            // The certificate set is hashed as implicit [0] and the CRL set below as [1],
            // BER-encoded for attached signatures and DER otherwise; a null set is skipped and
            // adds nothing to the hash.
            if((x509Certificates = this.holder.buildCertificateSet()) != null){
                if(this.context.isAttached()){
                    messageDigest.update(new BERTaggedObject(false, 0, x509Certificates).getEncoded());
                }else{
                    messageDigest.update(new DERTaggedObject(false, 0, x509Certificates).getEncoded("DER"));
                }
                
            }

            if((x509Crls = this.holder.buildCrlSet(false)) != null){
                if(this.context.isAttached()){
                    messageDigest.update(new BERTaggedObject(false, 1, x509Crls).getEncoded());
                }else{
                    messageDigest.update(new DERTaggedObject(false, 1, x509Crls).getEncoded("DER"));
                }
            }
            
            // Signer-info fields follow in their SignerInfo order: version, sid, digest algorithm,
            // signed attributes as implicit [0], signature algorithm and signature value.
            messageDigest.update(this.helper.versao);
            messageDigest.update(this.helper.sid.getEncoded());
            messageDigest.update(this.helper.digestAlgorithm.getEncoded());
            messageDigest.update(new DERTaggedObject(false, 0, this.helper.atributosAssinados).getEncoded());
            messageDigest.update(this.helper.digestEncryptionAlgorithm.getEncoded());
            messageDigest.update(this.helper.valorAssinatura.getEncoded());
            // Each unsigned attribute is hashed on its own, taken from the DERSet, so the SET
            // header and length never enter the digest.
            DERSet derSignerInfos =  new DERSet(this.helper.atributosNaoAssinados);
            for(int i=0; i < this.helper.atributosNaoAssinados.size(); i++){
                messageDigest.update(derSignerInfos.getObjectAt(i).toASN1Primitive().getEncoded("DER"));
            }
            
            return messageDigest.digest();
            
        }catch (Exception erro) {
                // Every failure above, including I/O and algorithm lookup errors, surfaces as this
                // one ExcecaoCMS wrapping the cause.
                throw new ExcecaoCMS( "excecao.signer.cades.finalizar.carimbo.adra", erro);
        }
    }
    
    
    /**
     * Reads of up to 8 KiB, sized from available(). Example with 20000 bytes: buffers of 8192,
     * 8192 and 3616; after the third read remainingBytes gives 3616-3616 = 0 and the loop ends. An
     * empty stream makes a zero-length buffer and never enters the loop.
     */
    private void updateWithDocument(MessageDigest digest) throws IOException, ExcecaoCMS{
        InputStream in = null;
        byte[] buffer = null;
        int blockSize = 8*1024, actualReadSize = 0, bytesRestantes=0;
        
        //Verificação dos bytes restantes do documento
        if(super.holder.contentFile != null){
            in = super.holder.contentFile.getInputStream();
        }else{
            // Without a content file in holder the document must come from the context at index; a
            // null there aborts with ExcecaoCMS.
            FileHandlerOutputStream fOut = null;
            if((fOut = this.context.getDocumentoOriginal(this.index)) == null)
                throw new ExcecaoCMS("excecao.signer.cades.finalizar.documento.ausente.adra");
            
            in = fOut.getInputStream();
        }
        
        try {
        bytesRestantes = in.available();
        buffer = new byte[(blockSize < bytesRestantes)?blockSize:bytesRestantes];
            while(bytesRestantes != 0){
                actualReadSize = IOUtils.read(in, buffer);
                digest.update(buffer, 0, actualReadSize);
                bytesRestantes = remainingBytes(bytesRestantes, buffer.length, actualReadSize);
                buffer = new byte[(blockSize < bytesRestantes)?blockSize:bytesRestantes];
            }
        } finally {
            in.close();
        }
    }
    
    /**
     * Example with 2500 bytes: two blocks of 1000, each preceded by octetStringTag, then a
     * 500-byte tail whose length is 1f4 in hex, so the last branch hashes 048201f4 before it.
     */
    private void updateWithDocumentBlocks(MessageDigest digest) throws IOException, ExcecaoCMS{
        InputStream in = null;
        byte[] buffer = null;
        int blockSize = 1000, actualReadSize = 0, bytesRestantes=0 ;
        
        //Verificação dos bytes restantes do documento
        if(super.holder.contentFile != null)
            in = super.holder.contentFile.getInputStream();
        else{
            FileHandlerOutputStream fOut = this.context.getDocumentoOriginal(this.index);
            if(fOut != null)
                in = fOut.getInputStream();
        }
        
        if(in == null)
            throw new ExcecaoCMS("excecao.signer.cades.finalizar.documento.ausente.adra");
        
        try {
        bytesRestantes = in.available();
        
        buffer = new byte[(blockSize < bytesRestantes)?blockSize:bytesRestantes];
        // Only full blocks stay in the loop; once fewer than 1000 bytes remain the buffer shrinks
        // and the loop stops, leaving the tail, possibly empty, to the code below.
        while(buffer.length == 1000){
            digest.update(this.octetStringTag);
            actualReadSize = IOUtils.read(in, buffer);
            digest.update(buffer);
            
            bytesRestantes = remainingBytes(bytesRestantes, blockSize, actualReadSize);
            if(bytesRestantes < 1000){
                buffer = new byte[bytesRestantes];
            }
        }
        
        // A zero-length tail, as when the size is an exact multiple of 1000, adds nothing.
        if(buffer.length > 0){
            // cabeçalho da OCTET STRING conforme o tamanho do último bloco
            if(buffer.length <= 15){
                // Lengths up to 15 give one hex digit, so a 0 is inserted to fill a byte; 9 gives
                // 0409.
                digest.update(Hex.decode("040"+Integer.toHexString(buffer.length)));
            }
            else if(buffer.length <= 127){
                digest.update(Hex.decode("04"+Integer.toHexString(buffer.length)));
            }
            else if(buffer.length <= 255){
                digest.update(Hex.decode("0481"+Integer.toHexString(buffer.length)));
            }
            else {
                // Lengths from 256 to 999 give three hex digits, padded with a 0 to two length
                // bytes; 300 gives 0482012c.
                digest.update(Hex.decode("04820"+Integer.toHexString(buffer.length)));
            }
            
            actualReadSize = IOUtils.read(in, buffer);
            digest.update(buffer);
        }
        } finally {
            in.close();
        }
    }
    
    /**
     * Returns 0 whenever a read came back shorter than blockSize, which ends both loops; otherwise
     * subtracts the bytes just read.
     */
    private static int remainingBytes(int bytesRestantes, int blockSize, int actualReadSize){

        return (actualReadSize < blockSize)?0:bytesRestantes-actualReadSize;
    }

}
