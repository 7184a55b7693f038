/*
 * Writes the OCSP responses held in the shared generation context into the PDF's DSS as streams,
 * and records them for the signature's VRI entry. gerarAtributoDSS wraps each basic response as a
 * successful full OCSP response and keys it by the SHA-1 of that encoding in the inherited mapa,
 * so a response already written is reused rather than duplicated. New streams go to both
 * entradaDSS and entradaVRI, and reused ones go only to entradaVRI. gerarAtributoDSS leaves the
 * VRI array in the context, and gerarAtributoVRI reads it back, so gerarAtributoDSS must run
 * first.
 */
package br.com.seldetra.signer.pdf.assinatura.atributos;

import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeIds;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.OutputStream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSStream;
import org.bouncycastle.ocsp.OCSPRespGenerator;

/**
 * Gera atributos OCSPs
 */
public class GeracaoOCSPs extends GeracaoAtributo
{

    public GeracaoOCSPs(ContextoGeracao contexto)
    {
        super(contexto);
    }

    @Override
    public void gerarAtributoDSS() throws ExcecaoPDF
    {
        super.gerarAtributoDSS();
        String idOCSP = null;
        COSStream stream = null;
        OutputStream saida = null;
        // A failure on any response is wrapped in ExcecaoPDF and ends the loop, so later responses
        // are not processed.
        for (RespostaOCSPBasica respostaOCSP : this.contexto.getOcsps())
        {
            try
            {
                // The DSS holds the full OCSP response (the basic response wrapped as successful),
                // keyed by the SHA-1 hash of that encoding, so the same response seen twice is
                // written to the document only once.
                byte[] ocsp = new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL, respostaOCSP.getBasicOCSPResp()).getEncoded();
                idOCSP = X509Util.calcularHashString(AlgoritmoHash.SHA1, ocsp);
                if (this.mapa.containsKey(idOCSP))
                {
                    // A hash hit reuses the stream already in the DSS and adds it only to this
                    // signature's VRI list.
                    this.entradaVRI.add(this.mapa.get(idOCSP));
                }
                else
                {
                    stream = this.contexto.getDocument().getDocument().createCOSStream();
                    // Marking the new stream for update lets PDFBox write it in an incremental
                    // save.
                    stream.setNeedToBeUpdated(true);
                    saida = stream.createOutputStream();
                    saida.write(ocsp);
                    saida.flush();
                    this.mapa.put(idOCSP, stream);
                    this.entradaVRI.add(stream);
                    this.entradaDSS.add(stream);
                    // The flag tells the step after the loop that the DSS OCSP array gained
                    // entries and must be set again.
                    this.mapaAtualizado = true;
                    saida.close();
                }
            }
            catch (Exception ex)
            {
                throw new ExcecaoPDF("excecao.signer.pdf.geracao.ocsps", ex);
            }
        }
        if (this.mapaAtualizado)
        {
            this.contexto.getDssDocumento().setItem(AttributeIds.DSS_OCSPS, this.entradaDSS);
        }
        // The array is stored even when it is empty, and gerarAtributoVRI checks its size.
        this.contexto.setOcspsVRI(this.entradaVRI);
    }

    @Override
    public void gerarAtributoVRI()
    {
        COSArray vri = this.contexto.getOcspsVRI();
        // A null or empty array is skipped, so the VRI dictionary never gets an empty OCSP entry.
        if (vri != null && vri.size() > 0)
        {
            this.contexto.getVriAssinatura().setItem(AttributeIds.VRI_OCSP, vri);
        }
    }
    
    /**
     * Performs the same steps as one pass of the loop in gerarAtributoDSS for a single response,
     * but does not set the DSS item or store the VRI array in the context.
     */
    private void adicionarOCSP(RespostaOCSPBasica respostaOCSP) throws ExcecaoPDF 
    {
    	COSStream stream = null;
        OutputStream saida = null;
        String idOCSP = null;
        
        try
        {
            byte[] ocsp = new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL, respostaOCSP.getBasicOCSPResp()).getEncoded();
            idOCSP = X509Util.calcularHashString(AlgoritmoHash.SHA1, ocsp);
            if (this.mapa.containsKey(idOCSP))
            {
                this.entradaVRI.add(this.mapa.get(idOCSP));
            }
            else
            {
                stream = this.contexto.getDocument().getDocument().createCOSStream();
                stream.setNeedToBeUpdated(true);
                saida = stream.createOutputStream();
                saida.write(ocsp);
                saida.flush();
                this.mapa.put(idOCSP, stream);
                this.entradaVRI.add(stream);
                this.entradaDSS.add(stream);
                this.mapaAtualizado = true;
                saida.close();
            }
        }
        catch (Exception ex)
        {
            throw new ExcecaoPDF("excecao.signer.pdf.geracao.ocsps", ex);
        }
        
        
    	
    }
}
