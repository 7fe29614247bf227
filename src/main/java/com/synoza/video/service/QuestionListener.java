/*
 * Callback that QuestionService calls with the questions saved in one poll.
 */
package com.synoza.video.service;

import com.synoza.video.domain.Question;

import java.util.List;

public interface QuestionListener {

    public void newQuestion(List<Question> beans);
}
