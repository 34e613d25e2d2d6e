/*
 * Walks a directory of per-year subdirectories of paper text files and handles each paper in one
 * of two ways. The first way prints the span from an "abstract" heading to just past the next
 * short line and counts such papers. The second way passes the whole text to a NounAttributeModel
 * and prints each attribute it returns. main runs only the attribute pass, and both passes skip
 * files whose names contain "0000".
 */
package edu.cmu.ml.rtw.users.nak.sciencemaps;

import edu.cmu.ml.rtw.users.nak.extractors.ppa.attribute.NounAttributeModel;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExtractSciencePatterns {

	
	
	public List<String> identifySections(){
		
		return new ArrayList<String>();
	}
	
	
	public void readNipsPapers(){
		String mainDir="/home/user/sciencemaps/nips";
		
		File[] yearDirs= (new File(mainDir)).listFiles();
		int totalPapers=0;
		for( File year:yearDirs){
			for(File apaper : year.listFiles()){
				
				
				// skip all the 0000-* papers
				if(apaper.getName().contains("0000"))
					continue;
				
				List<String> lines = FileUtility.readFileIntoList(apaper);
				List<String> lower_caselines= new ArrayList<String>();
				StringBuilder sb= new StringBuilder();
				for(String line:lines){
					String new_line = line.toLowerCase();
					lower_caselines.add(new_line);
				}
				
				// The test needs a line that is exactly "abstract" after lowercasing, so the loop
				// below always finds it and abstract_begin is never left at -1 past this point.
				if( lower_caselines.contains("abstract")){
					System.out.println(apaper.getAbsolutePath());
					int abstract_begin=-1, intro_begin=-1;
					for(int i=0; i< lower_caselines.size(); i++){
						String line=lower_caselines.get(i);
						if(abstract_begin<0 && line.equals("abstract")){
							abstract_begin=i;
							break;
						}
					}
					
					// the first short line after the abstract is taken as the introduction heading
					for(int i=abstract_begin+1; i< lines.size(); i++){
						String line=lines.get(i);
						if(intro_begin<0 &&    line.length()<50){
							intro_begin=i;
							break;
						}
					}
					
					if(intro_begin<0)
						continue;
					System.out.println( abstract_begin + " ==> " + intro_begin);
					for(int i=abstract_begin; i<intro_begin+2 && i<lines.size(); i++){
						String line= lines.get(i);
						sb.append("\t"+line);
					}
					System.out.println(sb.toString());
					totalPapers++;
				}else{
					System.err.println(" Not a paper " + apaper.getAbsolutePath());
				}
			}
			
		}
		
		System.out.println("Total papers: "+ totalPapers);
		
	}
	
	/** go through a bunch of papers and get out the noun attributes from the text 
	 */
	public void extractAttributes(){
		NounAttributeModel model = new  NounAttributeModel();
		String mainDir="/home/user/sciencemaps/nips";
		
		File[] yearDirs= (new File(mainDir)).listFiles();
		StringBuilder sb =new StringBuilder();
		for( File year:yearDirs){
			for(File apaper : year.listFiles()){
				
				
				// skip all the 0000-* papers
				if(apaper.getName().contains("0000"))
					continue;
				
				List<String> lines = FileUtility.readFileIntoList(apaper);
				// One builder serves every paper, so it is emptied first; the lines are rejoined
				// with newlines so the model gets the whole paper as one text.
				sb.setLength(0);
				for(String line: lines){
					sb.append(line).append("\n");
				}
				
				List<String> attributesfound = model.findNounAttributes(sb.toString());
				for( String found: attributesfound){
					System.out.println(found);
				}
				
			}
		}
	}
	
	
	public static void main(String[] args){
		ExtractSciencePatterns me = new ExtractSciencePatterns();
		
		me.extractAttributes();
		
	}
	
}
