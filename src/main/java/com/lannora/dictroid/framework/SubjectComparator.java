package com.lannora.dictroid.framework;

import com.lannora.dictroid.util.Language;

import java.util.Comparator;

class SubjectComparator implements Comparator<Language> {
  final AppSessionService service;

  SubjectComparator(AppSessionService service) {
    this.service = service;
  }

  @Override
  public int compare(Language lhs, Language rhs) {
    return compareSubjects(lhs, rhs);
  }

  /**
   * The service's language sorts first and the rest follow natural Language order. Null
   * arguments throw NullPointerException.
   */
  public int compareSubjects(Language lhs, Language rhs) {
    if (lhs == null || rhs == null) {
      throw new NullPointerException("lhs or rhs null");
    }
    return lhs.equals(rhs) ? 0 :
        (service.language.equals(lhs) ? -1 :
            (service.language.equals(rhs) ? 1 :
                lhs.compareTo(rhs)));
  }
}
