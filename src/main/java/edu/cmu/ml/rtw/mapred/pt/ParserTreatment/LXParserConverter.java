/*
 * Rebuilds plain Portuguese text from a tagged sentence in which each token ends in "/TAG" and a
 * contraction is split into two tagged parts. GetOriginalSentence first joins each split pair,
 * such as "de_/PREP o/DA", back into one word by table lookup. ConvertSensitiveWord, which relies
 * on GetCaseSensitiveWord, gives the joined word the capitalisation of the pair's first
 * characters. It then removes the tag from every remaining token, drops commas that are not
 * between digits, and normalises blanks with RemoveDuplicateBlanks. Every method is static and no
 * state is shared between calls; main runs one sample sentence through the whole pipeline.
 */
package edu.cmu.ml.rtw.mapred.pt.ParserTreatment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class extracts the real token's sentence (Original sentence), removing the POS TAG from parser LX
 * 
 *
 */
public class LXParserConverter
{

	/**
	 * Holds nothing, because every method of the class is static.
	 */
	public LXParserConverter()
	{
	}

	/**
	 * Get the original sentence of the LX tagged sentence (removing POS Tag)
	 * 
	 * @param sentence
	 * @return Sentence free of POS TAG
	 */
        public static String GetOriginalSentence(String sentence)
        {
           Pattern pattern = null;
           // Adding one blank at each end gives the patterns a non-word neighbour at both edges.
           // It also makes sure there is a character after the last tag, which the splices below
           // skip with end()+1.
           sentence = " " + sentence + " ";
            // Matches a contracted pair such as "de_/PREP o/DA"
            pattern = Pattern.compile("(\\b)([a-zA-Z\u00e9\u00fa\u00ed\u00f3\u00e1\u00c9\u00da\u00cd\u00d3\u00c1\u00e8\u00f9\u00ec\u00f2\u00e0\u00c8\u00d9\u00cc\u00d2\u00c0\u00f5\u00e7\u00e3\u00f1\u00d5\u00c3\u00d1\u00ea\u00fb\u00ee\u00f4\u00e2\u00ca\u00db\u00ce\u00d4\u00c2\u00eb\u00ff\u00fc\u00ef\u00f6\u00e4\u00cbY\u00dc\u00cf\u00d6\u00c4\u00c70-9-\\$%&+\\.,@-]+)(_)(\\b(/[A-Z\u00c0-\u00da-0-9]+))( )([a-zA-Z\u00e9\u00fa\u00ed\u00f3\u00e1\u00c9\u00da\u00cd\u00d3\u00c1\u00e8\u00f9\u00ec\u00f2\u00e0\u00c8\u00d9\u00cc\u00d2\u00c0\u00f5\u00e7\u00e3\u00f1\u00d5\u00c3\u00d1\u00ea\u00fb\u00ee\u00f4\u00e2\u00ca\u00db\u00ce\u00d4\u00c2\u00eb\u00ff\u00fc\u00ef\u00f6\u00e4\u00cbY\u00dc\u00cf\u00d6\u00c4\u00c70-9-\\$%&+,@-]+)(/)(\\b([A-Z\u00c0-\u00da-0-9]+))(\\b)");
               
            Matcher matcher = pattern.matcher ( sentence);
            String sentence_temp = "";
            String [] sentence_temp_Arr = null;
            String token_original = "";

            // Each pass rewrites one contraction and then rescans from the start. The loop ends
            // because every pass either removes a pair containing a '_' from the string or empties
            // the sentence.
            while (matcher.find( ))  //Encontrar o padrão
            {
                sentence_temp = matcher.group();//  Pegar o resultado
                 // group() is the whole pair. It holds exactly one blank, because neither word
                 // class allows a space, so split gives two elements, e.g. "de_/PREP" and "o/DA".
                 sentence_temp_Arr = sentence_temp.split(" ");

                
              // Keeps each part up to and including its separator and lowercases it, so "De_/PREP"
              // becomes "de_" and "O/DA" becomes "o/". These are the keys the tables below compare
              // against. Neither word class allows '_' or '/', so the first occurrence found is
              // the separator.
              sentence_temp_Arr[0]=  sentence_temp_Arr[0].substring(0,sentence_temp_Arr[0].indexOf("_")+1).trim().toLowerCase();
               sentence_temp_Arr[1] =  sentence_temp_Arr[1].substring(0,sentence_temp_Arr[1].indexOf("/")+1).trim().toLowerCase();
                
                // Stays empty only if a branch clears the sentence; every other outcome fills it
                // before the splice check below.
                token_original = "";

                // The first part picks a branch and the second part picks the joined form, e.g.
                // "de_" with "o/" gives "do", and "de_" with "aquele/" gives "daquele". Every form
                // in the tables is written in lowercase, and case is applied afterwards.
                if (sentence_temp_Arr[0].equalsIgnoreCase("de_"))
                {
                    if (sentence_temp_Arr[1].equalsIgnoreCase("entre/"))
                    {
                        token_original = "dentre";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("esse/"))
                    {
                        token_original = "desse";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("esses/"))
                    {
                        token_original = "desses";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("este/"))
                    {
                        token_original = "deste";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("estes/"))
                    {
                        token_original = "destes";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("o/"))
                    {
                        token_original = "do";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("os/"))
                    {
                        token_original = "dos";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("a/"))
                    {
                        token_original = "da";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("as/"))
                    {
                        token_original = "das";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("um/"))
                    {
                        token_original = "dum";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("uns/"))
                    {
                        token_original = "duns";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("uma/"))
                    {
                        token_original = "duma";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("umas/"))
                    {
                        token_original = "dumas";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("ele/"))
                    {
                        token_original = "dele";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("eles/"))
                    {
                        token_original = "deles";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("ela/"))
                    {
                        token_original = "dela";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("elas/"))
                    {
                        token_original = "delas";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("isso/"))
                    {
                        token_original = "disso";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("essa/"))
                    {
                        token_original = "dessa";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("essas/"))
                    {
                        token_original = "dessas";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("isto/"))
                    {
                        token_original = "disto";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("esta/"))
                    {
                        token_original = "desta";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("estas/"))
                    {
                        token_original = "destas";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("aquele/"))
                    {
                        token_original = "daquele";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("aqueles/"))
                    {
                        token_original = "daqueles";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("aquela/"))
                    {
                        token_original = "daquela";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("aquelas/"))
                    {
                        token_original = "daquelas";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("aquilo/"))
                    {
                        token_original = "daquilo";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("outrem/"))
                    {
                        token_original = "doutrem";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("acol\u00e1/"))
                    {
                        token_original = "dacol\u00e1";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("a\u00ed/"))
                    {
                        token_original = "da\u00ed";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("al\u00e9m/"))
                    {
                        token_original = "dal\u00e9m";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("ali/"))
                    {
                        token_original = "dali";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("aqu\u00e9m/"))
                    {
                        token_original = "daqu\u00e9m";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("aqui/"))
                    {
                        token_original = "daqui";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("outro/"))
                    {
                        token_original = "doutro";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("outros/"))
                    {
                        token_original = "doutros";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("outra/"))
                    {
                        token_original = "doutra";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("outras/"))
                    {
                        token_original = "doutras";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("onde/"))
                    {
                        token_original = "donde";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("algum/"))
                    {
                        token_original = "dalgum";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("alguns/"))
                    {
                        token_original = "dalguns";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("alguma/"))
                    {
                        token_original = "dalguma";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("algumas/"))
                    {
                        token_original = "dalgumas";
                    }
                    else
                    {
                        // A second part that is not in this branch's table empties the whole
                        // sentence. With token_original still empty, the rescan on "" finds
                        // nothing, so the method returns an empty string.
                        sentence ="";
                    }
                }

                else if (sentence_temp_Arr[0].equalsIgnoreCase("a_"))
                {
                    // The "a_" branch gives "ao" and "aos" for the masculine articles, and
                    // grave-accented forms for the feminine ones, e.g. "a/" gives "à". "onde/"
                    // gives "aonde". As in the "de_" branch, an unknown partner clears the
                    // sentence.
                    if (sentence_temp_Arr[1].equalsIgnoreCase("o/"))
                    {
                        token_original = "ao";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("a/"))
                    {
                        token_original = "\u00e0";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("os/"))
                    {
                        token_original = "aos";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("as/"))
                    {
                        token_original = "\u00e0s";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("aquele/"))
                    {
                        token_original = "\u00e0quele";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("aqueles/"))
                    {
                        token_original = "\u00e0queles";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("aquela/"))
                    {
                        token_original = "\u00e0quela";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("aquelas/"))
                    {
                        token_original = "\u00e0quelas";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("onde/"))
                    {
                        token_original = "aonde";
                    }
                    else
                    {
                        sentence ="";
                    }
                }
                
                else if (sentence_temp_Arr[0].equalsIgnoreCase("em_"))
                {
                    // The "em_" branch gives the n- forms, e.g. "o/" gives "no", "este/" gives
                    // "neste", "ele/" gives "nele" and "algum/" gives "nalgum".
                    if (sentence_temp_Arr[1].equalsIgnoreCase("o/"))
                    {
                        token_original = "no";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("os/"))
                    {
                        token_original = "nos";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("a/"))
                    {
                        token_original = "na";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("as/"))
                    {
                        token_original = "nas";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("um/"))
                    {
                        token_original = "num";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("uns/"))
                    {
                        token_original = "nuns";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("uma/"))
                    {
                        token_original = "numa";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("umas/"))
                    {
                        token_original = "numas";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("isto/"))
                    {
                        token_original = "nisto";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("este/"))
                    {
                        token_original = "neste";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("estes/"))
                    {
                        token_original = "nestes";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("esta/"))
                    {
                        token_original = "nesta";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("estas/"))
                    {
                        token_original = "nestas";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("isso/"))
                    {
                        token_original = "nisso";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("esse/"))
                    {
                        token_original = "nesse";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("esses/"))
                    {
                        token_original = "nesses";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("essa/"))
                    {
                        token_original = "nessa";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("essas/"))
                    {
                        token_original = "nessas";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("aquilo/"))
                    {
                        token_original = "naquilo";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("aquele/"))
                    {
                        token_original = "naquele";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("aqueles/"))
                    {
                        token_original = "naqueles";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("aquela/"))
                    {
                        token_original = "naquela";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("aquelas/"))
                    {
                        token_original = "naquelas";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("outrem/"))
                    {
                        token_original = "noutrem";
                    }
                   else if (sentence_temp_Arr[1].equalsIgnoreCase("outro/"))
                    {
                        token_original = "noutro";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("outros/"))
                    {
                        token_original = "noutros";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("outra/"))
                    {
                        token_original = "noutra";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("outras/"))
                    {
                        token_original = "noutras";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("ele/"))
                    {
                        token_original = "nele";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("eles/"))
                    {
                        token_original = "neles";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("ela/"))
                    {
                        token_original = "nela";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("elas/"))
                    {
                        token_original = "nelas";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("algum/"))
                    {
                        token_original = "nalgum";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("alguns/"))
                    {
                        token_original = "nalguns";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("alguma/"))
                    {
                        token_original = "nalguma";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("algumas/"))
                    {
                        token_original = "nalgumas";
                    }
                    else
                    {
                        sentence = "";
                    }
                }
                
                else if (sentence_temp_Arr[0].equalsIgnoreCase("me_"))
                {
                    // The "me_" branch joins a clitic with an article-like pronoun: "o/" gives
                    // "mo" and "as/" gives "mas".
                    if (sentence_temp_Arr[1].equalsIgnoreCase("o/"))
                    {
                        token_original = "mo";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("os/"))
                    {
                        token_original = "mos";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("a/"))
                    {
                        token_original = "ma";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("as/"))
                    {
                        token_original = "mas";
                    }
                    else
                    {
                        sentence = "";
                        }
                }
                
                
                else if (sentence_temp_Arr[0].equalsIgnoreCase("por_"))
                {
                    // The "por_" branch gives the pel- forms: "a/" gives "pela" and "os/" gives
                    // "pelos".
                    if (sentence_temp_Arr[1].equalsIgnoreCase("a/"))
                    {
                        token_original = "pela";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("as/"))
                    {
                        token_original = "pelas";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("o/"))
                    {
                        token_original = "pelo";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("os/"))
                    {
                        token_original = "pelos";
                    }
                   
                    else
                    {
                        sentence ="";
                        }
                }

                else if (sentence_temp_Arr[0].equalsIgnoreCase("aquele_"))
                {
                    // This branch and the next three each accept exactly one partner: "aquele_"
                    // with "outro/" gives "aqueloutro". Any other partner clears the sentence.
                    if (sentence_temp_Arr[1].equalsIgnoreCase("outro/"))
                    {
                        token_original = "aqueloutro";
                    }
                    else
                    {
                        sentence = "";
                    }
                }
                
                else if (sentence_temp_Arr[0].equalsIgnoreCase("aqueles_"))
                {
                    if (sentence_temp_Arr[1].equalsIgnoreCase("outros/"))
                    {
                        token_original = "aqueloutros";
                    }
                    else
                    {
                        sentence = "";
                    }
                }
                
                else if (sentence_temp_Arr[0].equalsIgnoreCase("aquela_"))
                {
                    if (sentence_temp_Arr[1].equalsIgnoreCase("outra/"))
                    {
                        token_original = "aqueloutra";
                    }
                    else
                    {
                        sentence = "";
                    }
                }
                else if (sentence_temp_Arr[0].equalsIgnoreCase("aquelas_"))
                {
                    if (sentence_temp_Arr[1].equalsIgnoreCase("outras/"))
                    {
                        token_original = "aqueloutras";
                    }
                    else
                    {
                        sentence = "";
                    }
                }
                else if (sentence_temp_Arr[0].equalsIgnoreCase("com_"))
                {
                    // The "com_" branch joins with personal pronouns into irregular forms: "mim/"
                    // gives "comigo" and "nós/" gives "connosco".
                    if (sentence_temp_Arr[1].equalsIgnoreCase("mim/"))
                    {
                        token_original = "comigo";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("ti/"))
                    {
                        token_original = "contigo";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("n\u00f3s/"))
                    {
                        token_original = "connosco";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("v\u00f3s/"))
                    {
                        token_original = "convosco";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("si/"))
                    {
                        token_original = "consigo";
                    }
                    else
                    {
                        sentence = "";
                    }
                }
                
                else if (sentence_temp_Arr[0].equalsIgnoreCase("para_"))
                {
                    // The "para_" branch gives apostrophe forms with a grave accent: "o/" gives
                    // "pr'ò" and "as/" gives "pr'às".
                    if (sentence_temp_Arr[1].equalsIgnoreCase("o/"))
                    {
                        token_original = "pr'\u00f2";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("os/"))
                    {
                        token_original = "pr'\u00f2s";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("a/"))
                    {
                        token_original = "pr'\u00e0";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("as/"))
                    {
                        token_original = "pr'\u00e0s";
                    }
                    
                    else
                    {
                        sentence = "";
                    }
                }
                
                
                else if (sentence_temp_Arr[0].equalsIgnoreCase("te_"))
                {
                    // Besides "o/" giving "to", this branch maps second parts that start with a
                    // hyphen, e.g. "-as/" gives "quantas". The second word class allows '-', so
                    // such parts can reach this table.
                    if (sentence_temp_Arr[1].equalsIgnoreCase("o/"))
                    {
                        token_original = "to";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("os/"))
                    {
                        token_original = "tos";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("a/"))
                    {
                        token_original = "ta";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("as/"))
                    {
                        token_original = "tas";
                    }
                    
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("-as/"))
                    {
                        token_original = "quantas";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("-os/"))
                    {
                        token_original = "quantos";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("-o/"))
                    {
                        token_original = "quanto";
                    }
                    else if (sentence_temp_Arr[1].equalsIgnoreCase("-a/"))
                    {
                        token_original = "quanta";
                    }
                    
                    else
                    {
                        sentence = "";
                    }
                }
                else
                {
                    // Unknown first part. The result is the first part without its '_', already
                    // lowercased, and the second word is dropped by the splice below. For example,
                    // "xy_/T zw/U" becomes "xy". A message goes to standard output.
                    token_original = sentence_temp_Arr[0].substring(0, sentence_temp_Arr[0].indexOf("_"));
                    System.out.println("Token with error!!!!");
                }

                // False only after a branch cleared the sentence. The splice therefore always uses
                // offsets taken from the string the matcher actually ran on.
                if (!token_original.isEmpty()) //armazenar o token orginial
                { 
                  
                    // Case comes from the first two characters of the tagged pair, e.g. "De_/PREP
                    // o/DA" yields "Do" and "EM_/PREP a/DA" yields "NA".
                    token_original = ConvertSensitiveWord(sentence_temp, token_original);
                    // Replaces the whole pair with the joined word, padded by blanks. end()+1 also
                    // drops the one character after the match. For example, " De_/PREP o/DA
                    // casa/CN " (start 1, end 14, a blank at 14) becomes "  Do casa/CN ".
                    sentence = sentence.substring(0,matcher.start()) + " " + token_original +" " + sentence.substring(matcher.end()+1);
                }
                
                // The splice shifted every later offset, so matching restarts from position 0 on
                // the rewritten string.
                matcher = pattern.matcher ( sentence);
                sentence_temp = null;
                sentence_temp_Arr =null;
                token_original=null;
            }
            
            // Strips the POS tag from each remaining "word/TAG" token
            Pattern pattern_seg = Pattern.compile("([a-zA-Z\u00e9\u00fa\u00ed\u00f3\u00e1\u00c9\u00da\u00cd\u00d3\u00c1\u00e8\u00f9\u00ec\u00f2\u00e0\u00c8\u00d9\u00cc\u00d2\u00c0\u00f5\u00e7\u00e3\u00f1\u00d5\u00c3\u00d1\u00ea\u00fb\u00ee\u00f4\u00e2\u00ca\u00db\u00ce\u00d4\u00c2\u00eb\u00ff\u00fc\u00ef\u00f6\u00e4\u00cbY\u00dc\u00cf\u00d6\u00c4\u00c70-9-\\$%&+,\\.@-]+/)([A-Z\u00c0-\u00da]+)");
            Matcher matcher_seg = pattern_seg.matcher(sentence);
            
            // Each pass removes one "/TAG" and rescans from the start, so the loop ends once no
            // tagged word is left. For example, " Digite/V aqui/ADV " becomes "  Digite aqui/ADV "
            // and then "  Digite  aqui ". Tag letters are uppercase ASCII plus accented capitals
            // only.
            while (matcher_seg.find())
            {
                // indexOf finds the word's own '/', since the word class excludes '/'. The text
                // from the match start to that slash is the bare word. As in the first loop,
                // end()+1 drops the one character that follows the tag.
                sentence = sentence.substring(0,matcher_seg.start()) + " " + sentence.substring(matcher_seg.start(),sentence.indexOf("/",matcher_seg.start())) +" " + sentence.substring(matcher_seg.end()+1);
                matcher_seg = pattern_seg.matcher(sentence);
            }
          

            // Removes every comma except one between two digits, so "1,5" stays "1,5". It then
            // collapses runs of blanks and trims.
            sentence = RemoveDuplicateBlanks(sentence.replaceAll("(?<!\\d),|,(?!\\d)", ""));
            pattern = null;
            matcher = null;
            pattern_seg = null;
            matcher_seg =null;
            // Holds single blanks with no outer blanks, or is empty when an unknown contraction
            // pair cleared it.
            return sentence;
        }

	/**
	 * Return an integer code to define cases sensitive for each word (Capital Letter, Lower case, etc))
	 * 
	 * @param sentence
	 * @return integer code to define sensitive case
	 */
	public static int GetCaseSensitiveWord(String sentence)
	{
		// A code is read as digits: 1 for an ASCII letter 'a' to 'z', and 5 for anything else,
		// including accented lowercase letters. A one-character word gives one digit, e.g. "a"
		// gives 1 and "A" gives 5. Callers must pass at least one character, because an empty
		// string reaches charAt(0) in the other branch and throws StringIndexOutOfBoundsException.
		if (sentence.length() == 1)
		{
			int charArr = 0;
			if (sentence.charAt(0) >= 'a' && sentence.charAt(0) <= 'z')
			{
				charArr = 1;
			}
			else
			{
				charArr = 5;
			}
			return charArr;
		}
		else
		{
			// Longer words are coded from their first two characters only, first digit first: "de"
			// gives 11, "dE" gives 15, "De" gives 51 and "DE" gives 55. Any characters after the
			// second are ignored.
			int charArr2 = 0;
			if (sentence.charAt(0) >= 'a' && sentence.charAt(0) <= 'z')
			{
				if (sentence.charAt(1) >= 'a' && sentence.charAt(1) <= 'z')
				{
					charArr2 = 11;
				}
				else
				{
					charArr2 = 15;
				}
			}
			else
			{
				if (sentence.charAt(1) >= 'a' && sentence.charAt(1) <= 'z')
				{
					charArr2 = 51;
				}
				else
				{
					charArr2 = 55;
				}
			}
			return charArr2;
		}
	}

	/**
	 * Convert Word to Upper or Lower case depending of seneitive format returned for the POS Tag (case
	 * sensitive)
	 * 
	 * @param sentenceTagged: This is a word tagged
	 * @param sentenceReal
	 * @return Word on original case sensitive
	 */
	public static String ConvertSensitiveWord(String sentenceTagged, String sentenceReal)
	{
		// Only the first two characters of the tagged text count, with '_' and '/' removed. So
		// "A_/PREP o/DA" reduces to "A" (code 5) and "De_/PREP o/DA" to "De" (code 51). For pairs
		// from GetOriginalSentence the first character comes from the word class, which has
		// neither separator, so the string is never empty.
		int codSensitive = GetCaseSensitiveWord(sentenceTagged.substring(0, 2).replace("_", "").replace(
			"/", ""));

		// Codes 51 and 5 capitalise only the first letter, e.g. "do" becomes "Do" and "à" becomes
		// "À". Code 55 uppercases the whole word, e.g. "na" becomes "NA". Codes 1, 11 and 15 leave
		// the word exactly as passed in, which for GetOriginalSentence is lowercase.
		if (codSensitive == 51)
		{
			// substring(0, 1) needs a non-empty word. GetOriginalSentence only calls this method
			// after checking that its token is not empty.
			sentenceReal = sentenceReal.substring(0, 1).toUpperCase() + sentenceReal.substring(1);
		}

		else if (codSensitive == 5)
		{
			sentenceReal = sentenceReal.substring(0, 1).toUpperCase() + sentenceReal.substring(1);
		}

		else if (codSensitive == 55)
		{
			sentenceReal = sentenceReal.toUpperCase();
		}

		return sentenceReal;
	}

	// ****************************************************************************************************//
	public static String RemoveDuplicateBlanks(String str)
	{
		// Every run of whitespace, tabs and line breaks included, becomes one space, and the ends
		// are trimmed. For example, "  Digite  aqui " gives "Digite aqui", and an all-blank or
		// empty string gives "".
		String resp = "";
		String patternStr = "\\s+";
		String replaceStr = " ";
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(str);
		resp = matcher.replaceAll(replaceStr);
		resp = resp.trim();

		pattern = null;
		matcher = null;

		return resp;
	}

	/**
	 * The sample has no split contractions, so only the tag removal and blank cleanup apply, and
	 * "Digite aqui a sentença etiquetada" is printed.
	 */
	public static void main(String[] args)
	{
		 String sentence = "Digite/V aqui/ADV a/DA senten\u00e7a/CN etiquetada/PPA";
            System.out.println(GetOriginalSentence(sentence));
               
	}
}
