/*
 * Adds typed words to the service's notInDict set, keeping only the longest form while one word is
 * being typed out.
 */
package com.lannora.dictroid.framework;

import com.lannora.dictroid.util.StringUtils;

class SearchHistoryListener implements StringCallback {
  final AppSessionService service;
  private String lastWord;

  SearchHistoryListener(AppSessionService service) {
    this.service = service;
    this.lastWord = null;
  }

  @Override
  public void onValue(String word) {
    // Blank words, words over 10 characters and words starting with any of the listed prefixes are
    // ignored.
    if (StringUtils.isBlank(word) || word.length() > 10 || word.startsWith("谢谢")
        || word.startsWith("我") || word.startsWith("你")) {
      return;
    }
    if (lastWord != null) {
      // Example: after abc, typing ab is ignored, while typing abcd replaces abc with abcd in the
      // set.
      if (lastWord.startsWith(word)) {
        return;
      }
      if (word.startsWith(lastWord)) {
        synchronized (service.notInDict) {
          service.notInDict.remove(lastWord);
        }
      }
    }
    synchronized (service.notInDict) {
      service.notInDict.add(word);
    }
    lastWord = word;
  }
}
