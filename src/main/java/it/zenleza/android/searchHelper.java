/*
 * Scores how closely texts match, for searching. LevenshteinDistance turns a case-insensitive edit
 * distance into a score from 0 to 1. LevenshteinDistanceText uses that score and getBest to pair
 * each source word with a free destination word, scales the summed scores by ScramblingFactor for
 * word order, and divides by the word count. simpleSearch is a plain substring test over the words
 * that splitWords yields.
 */
package it.zenleza.android;

import java.util.ArrayList;
import java.util.List;

public class searchHelper {
	
	/**
	 * Returns a similarity, not a distance: 1 minus the edit distance over the longer length, so 1
	 * means equal ignoring case. For "cat" and "cut" the distance is 1 and the result is 1 - 1/3 ≈
	 * 0.67. Two empty strings divide 0 by 0 and give NaN.
	 */
	public static Double LevenshteinDistance(String Src, String Dest)
	{
		Src = Src.toLowerCase();
		Dest = Dest.toLowerCase();
		
	    // d[i][j] holds the distance between the first i characters of Src and the first j of
	    // Dest. Row and column 0 are the cost of deleting or inserting all of them.
	    int[][] d = new int[Src.length() + 1][Dest.length() + 1];
	 
	    char[] str1 = Src.toCharArray();
	    char[] str2 = Dest.toCharArray();
	 
	    for (int i = 0; i <= str1.length; i++) 
	    {
	      d[i][0] = i;
	    }
	 
	    for (int j = 0; j <= str2.length; j++) 
	    {
	      d[0][j] = j;
	    }
	 
	    for (int i = 1; i <= str1.length; i++) 
	    {
	      for (int j = 1; j <= str2.length; j++) 
	      {
	        int cost = (str1[i - 1] == str2[j - 1]) ? 0 : 1;
	 
	        // Takes the cheapest of deletion, insertion or substitution, and substitution is free
	        // when the characters match. For "ab" against "ba" the swap check below lowers d[2][2]
	        // from 2 to d[0][0] + 1 = 1, a score of 0.5.
	        d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1),
	            d[i - 1][j - 1] + cost);
	        
	        //Aggiunge una penalizzazione per le parole "errate" dovute al rovesciamento di 2 lettere
	        if(i > 1 && j > 1 && str1[i - 1] == str2[j - 2] && str1[i - 2] == str2[j - 1])
	        	d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + cost);
	      }
	    }
	    
	    // Dividing by the longer length, which the distance never exceeds, maps the result into
	    // 0..1.
	    int maxLen = Src.length();
	    if(Dest.length() > maxLen) maxLen = Dest.length();
	    return 1 - ((double)d[str1.length][str2.length] / maxLen);
	    	    
	}
	
	/**
	 * Turns line breaks, tabs and the listed punctuation into spaces. It then collapses runs of
	 * spaces by repeating the replace until the length stops shrinking. A leading separator still
	 * leaves an empty first word, and an empty input yields one empty word.
	 */
	protected static String[] splitWords(String sourceText)
	{
		sourceText = sourceText.replace("\n", " ").replace("\r", " ").replace("\t", " ").replace(".", " ").replace(":", " ").replace(";", " ").replace(",", " ");
		sourceText = sourceText.replace("\"", " ").replace("?", " ").replace("!", " ").replace("'", " ");
		int tLen = sourceText.length();
		do
		{
			sourceText = sourceText.replace("  ", " ");
			if(sourceText.length() == tLen)
				break;
			else
				tLen = sourceText.length();
		}
		while(true);
		return sourceText.split(" ");				
	}	
	
	/**
	 * Returns a multiplier between 1 - w + w/n and 1 that rewards matched positions lying in
	 * consecutive order. tDistance starts at 1 and counts each position that is exactly one past
	 * the previous. Positions [2, 0, 1] with weight 0.3 give 2 of 3, so 0.7 + 0.3 * 2 / 3 = 0.9,
	 * while [0, 1, 2] gives 1.
	 */
	protected static double ScramblingFactor(List<Integer> posLink, double scramblingWeight)
	{
		if(posLink.size() < 2)
			return 1;
		else
		{
			int tDistance = 1;
			for(int i = 1;i < posLink.size(); i++)
			{
				if(posLink.get(i - 1).intValue() == (posLink.get(i).intValue() - 1)) tDistance++;
			}			
			
			return 1 - scramblingWeight + (tDistance * scramblingWeight / (double)posLink.size());
		}
	}
	
	/**
	 * Each source word, in order, claims at most one destination word, which is then removed so it
	 * is never used twice. The summed scores, scaled by the order factor, are divided by the
	 * smaller piece count of the two raw splits, empty pieces included.
	 */
	public static Double LevenshteinDistanceText(String SrcText, String DestText, Double scramblingWeight)
	{
		Double val = 0.0;		
		
		 char[] cs = {' ', '\t', '\n', '\r'};
		 
		 SrcText = SrcText.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
         DestText = DestText.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
         String[] srcwords = SrcText.split(" ");
         String[] destwords = DestText.split(" ");
		 
		 int totWords = Math.min(srcwords.length, destwords.length);
		 
		 List<String> easySrc = new ArrayList<String>();
		 List<String> easyDest = new ArrayList<String>();
		 List<Integer> pLink = new ArrayList<Integer>();
		 // oriPos stays parallel to easyDest and keeps each word's index in the split of DestText,
		 // so word order survives removals.
		 List<Integer> oriPos = new ArrayList<Integer>();
		 int i;
		 for(i = 0; i < srcwords.length; i++)
			 if(!srcwords[i].equals("")) easySrc.add(srcwords[i]);
		 
		 for(i = 0; i < destwords.length; i++)
			 if(!destwords[i].equals(""))
			 {
				 easyDest.add(destwords[i]);
				 oriPos.add(i);
			 }
		 		 
		 for(i = 0;i < easySrc.size(); i++)
		 {
			 List<cmpElement> elements = new ArrayList<cmpElement>();
			 cmpElement t;
			 double tval;
			 for(int j = 0;j < easyDest.size(); j++)
			 {
				 tval = LevenshteinDistance(easySrc.get(i), easyDest.get(j));
				 // Zero scores are dropped, so only words that share something become candidates.
				 if(tval > 0)
				 {
					 t = new cmpElement();
					 t.index = j;
					 t.value = tval;
					 elements.add(t);
				 }
				 
			 }
			 
			 //Sort by similarity, ascending
			 for(int kk = 0;kk < elements.size() - 1;kk++)
			 {
				 for(int jj = kk + 1;jj < elements.size(); jj++)
				 {
					 if(elements.get(jj).value < elements.get(kk).value)
					 {
						 t = elements.get(kk);
						 elements.set(kk, elements.get(jj));
						 elements.set(jj, t);
					 }
				 }
			 }
				 
			 // Walking from the end of the ascending list tries the highest-scoring candidate
			 // first.
			 if(elements.size() > 0)
			 {
				 int j;
				 for(j = elements.size() - 1;j>=0;j--)
				 {
					 // bestSrc cannot be null here, because the candidate already scores above 0
					 // against source word i, which lies in the searched range.
					 Boolean isBest = true;
					 //Verify if the dest word has a better match among the remaining source words
					 cmpElement bestSrc = getBest(easyDest.get(elements.get(j).index), easySrc, i);
					 // Ties keep the earliest index, so a different index means a later source
					 // word scores strictly higher. The candidate is skipped only if that word's
					 // own best destination is this same word.
					 if(bestSrc.index != i)
					 {
						 cmpElement bestDest = getBest(easySrc.get(bestSrc.index), easyDest, 0);
						 if(bestDest != null && bestDest.index == elements.get(j).index) isBest = false;							 
					 }
					 
					 if(isBest) break;
				 }
				 // j ends at -1 when every candidate is reserved, and then this source word adds
				 // nothing.
				 if(j >= 0)
				 {
					 val += elements.get(j).value;
					 // Removing by index keeps easyDest and oriPos aligned. pLink gets the
					 // original position for the order factor.
					 easyDest.remove(elements.get(j).index);
					 pLink.add(oriPos.get(elements.get(j).index));
					 oriPos.remove((int)elements.get(j).index);
				 }					 
			 }
			 
		 }
		 
		 val = val * ScramblingFactor(pLink, scramblingWeight);				

		    
	    return val / totWords;
	}
	
	protected static class cmpElement
	{
		 public int index;
		 public double value;
	}
	
	 /**
	  * Returns the highest-scoring word from startelement on, keeping the first one on ties, or
	  * null when none scores above 0.
	  */
	 protected static cmpElement getBest(String text, List<String> words, int startelement)
	 {
		 cmpElement ce = new cmpElement();
		 ce.index = -1;
		 ce.value = 0;
		 for(int i = startelement;i < words.size(); i++)
		 {
			 double v = LevenshteinDistance(text, words.get(i));
			 if(v > ce.value)
			 {
				 ce.value = v;
				 ce.index = i;
			 }
		 }
		 if(ce.index < 0) ce = null;
		 return ce;
	 }
	
	
	
	/**
	 * True when every search term occurs as a substring of at least one text word, e.g. "ser" in
	 * "Server" with case ignored. An empty term, as from leading punctuation, is found in any text
	 * word because indexOf of the empty string is 0.
	 */
	public static boolean simpleSearch(String toSearch, String searchInto, boolean caseSensitive)
	{
		String[] searchterms = splitWords(toSearch);
		String[] textwords = splitWords(searchInto);
		
		if(!caseSensitive)
		{
			for(int i = 0; i < searchterms.length; i++)
				searchterms[i] = searchterms[i].toLowerCase();
			for(int i = 0; i < textwords.length; i++)
				textwords[i] = textwords[i].toLowerCase();
		}
			
		for(int i = 0; i < searchterms.length; i++)
		{
			int j;
			for( j = 0; j < textwords.length; j++)
				if(textwords[j].indexOf(searchterms[i]) >=0) break;
			if(j>=textwords.length) return false;
		}
			
		return true;
	}
}
