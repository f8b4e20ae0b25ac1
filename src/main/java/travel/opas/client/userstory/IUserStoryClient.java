package travel.opas.client.userstory;

import android.content.ContentValues;
import android.net.Uri;

import java.util.List;

import org.tellevik.framework.model.userstory.IUserImage;

import travel.opas.client.userstory.service.IUserStorySyncBinder;

/**
 * Интерфейс для работы с клиентом UserStoryClient
 */
public interface IUserStoryClient {

    /**
     * Создание сессии.
     *
     * @param userStoryId   Идентификатор сессии
     * @param title         Заголовок сессии
     * @param language      Язык сессии
     */
    void createUserStory(
            String userStoryId,
            String title,
            String language
    );

    /**
     * Обновляет значения полей у сессии
     *
     * @param storyId       Идентификатор сессии
     * @param values        Значения полей сессии, для обновления
     */
    void updateUserStory(
            String storyId,
            ContentValues values
    );

    /**
     * Подключение к {@link travel.opas.client.userstory.service.UserStoryService}.
     *
     * @see #isConnectedToUserStoryService()
     * @see #disconnect()
     */
    boolean connect();

    /**
     * Производит отключение от {@link travel.opas.client.userstory.service.UserStoryService}.
     *
     * @see #isConnectedToUserStoryService()
     * @see #connect()
     */
    void disconnect();

    /**
     * Добавление слушателя обновления / удаления сессии.
     *
     * @param listener слушатель обновления / удаления сессии
     */
    void addEntityListener(UserStoryClient.IUserStoryClientEntityListener listener);

    /**
     * Удаление слушателя обновления / удаления сессии.
     *
     * @param listener слушатель обновления / удаления сессии
     */
    void removeEntityListener(UserStoryClient.IUserStoryClientEntityListener listener);

    /**
     * Добавление слушателя импорта / удаления фотографии к сессии.
     *
     * @param listener слушатель импорта / удаления фотографии
     */
    void addImageListener(UserStoryClient.IUserStoryClientImageListener listener);

    /**
     * Удаление слушателя импорта / удаления фотографии к сессии.
     *
     * @param listener слушатель импорта / удаления фотографии
     */
    void removeImageListener(UserStoryClient.IUserStoryClientImageListener listener);

    /**
     * Добавление слушателя импорта / удаления аудио файлов к сессии.
     *
     * @param listener слушатель импорта / удаления аудио файлов
     */
    void addAudioListener(UserStoryClient.IUserStoryClientAudioListener listener);

    /**
     * Удаление слушателя импорта / удаления аудио файлов к сессии.
     *
     * @param listener слушатель импорта / удаления аудио файлов
     */
    void removeAudioListener(UserStoryClient.IUserStoryClientAudioListener listener);

    /**
     * Запрос на обновление статуса синхронизации.
     */
    void requestSyncUserStoryStatus(boolean visible);

    /**
     * Подписка на получение статуса синхронизации сессии.
     *
     * @param listener Слушатель, который принимает обновления статуса синхронизации
     */
    void registerUserStorySyncStateListener(IUserStorySyncBinder.IUserStorySyncStatusListener listener);

    /**
     * Отписка от получения статуса синхронизации сессии.
     *
     * @param listener Слушатель, который принимает обновления статуса синхронизации
     */
    void unregisterUserStorySyncStateListener(IUserStorySyncBinder.IUserStorySyncStatusListener listener);

    /**
     * Вернет {@code true}, если клиент подключен к {@link travel.opas.client.userstory.service.UserStoryService}
     *
     * @see #connect()
     * @see #disconnect()
     */
    boolean isConnectedToUserStoryService();

    /**
     * Добавление аудио к сессии.
     *
     * @param userStoryId Идентификатор сессии
     * @param audioUri    Путь к аудио
     */
    void importAudio(String userStoryId, Uri audioUri);

    /**
     * Удаление аудио из сессии
     *
     * @param userStoryId Идентификатор сессии, из которой будет удалено аудио
     * @param audioId      Идентификатор аудио
     */
    void removeAudio(
            String userStoryId,
            String audioId,
            String sourcePath
    );

    /**
     * Добавление фотографии к сессии.
     *
     * @param userStoryId Идентификатор сессии
     * @param imageUri     Путь к фотографии
     * @param orderPosition Порядковый номер фотографии в списке
     */
    void importImage(
            String userStoryId,
            Uri imageUri,
            int orderPosition,
            boolean isCamera
    );

    /**
     * Удаление фотографии из сессии
     *
     * @param userStoryId Идентификатор сессии, из которой будет удалена фотография
     * @param imageId      Идентификатор фотографии
     */
    void removeImage(
            String userStoryId,
            String imageId,
            String sourcePath
    );

    /**
     * Обновляет порядок фотографий в сессии
     *
     * @param userStoryId Идентификатор сессии
     * @param images       Список фотографий из сессии
     */
    void updateUserStoryImageOrder(
            String userStoryId,
            List<IUserImage> images
    );

    /**
     * Отменяет задачи импорта для сессии.
     *
     * @param storyId    Идентификатор сессии
     */
    void cancelImportTasks(String storyId);
}
